package com.zalvaza.himabu.util

import android.view.ViewGroup
import android.widget.ImageView
import androidx.annotation.DrawableRes

/**
 * Sets the icon of a padded button. The padding gives the button a larger tap area; margins of
 * the same size, negated, keep the icon where it would sit without the padding.
 */
fun ImageView.setImageResourceWithNegativeMargin(@DrawableRes resId: Int) {
    setImageResource(resId)
    (layoutParams as? ViewGroup.MarginLayoutParams)?.let { params ->
        params.setMargins(-paddingLeft, -paddingTop, -paddingRight, -paddingBottom)
        layoutParams = params
    }
}
