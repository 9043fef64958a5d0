/*
 * Gives ViewPager2 pages a depth effect: each page is shifted, shrunk and faded by its distance
 * from the centre. The shift is position times twice the dialog_swipe_margin dimension, with its
 * sign flipped for RTL layouts.
 */
package com.zalvaza.himabu.common.custom

import android.view.View
import androidx.viewpager2.widget.ViewPager2
import androidx.core.view.ViewCompat
import com.bralevio.himabuThai.R
import kotlin.math.abs
import kotlin.math.max

class DepthPageTransformer(private val viewPager: ViewPager2) : ViewPager2.PageTransformer {

    override fun transformPage(view: View, position: Float) {
        val isRTL = ViewCompat.getLayoutDirection(viewPager) == View.LAYOUT_DIRECTION_RTL

        val offsetX =
            position * 2 * view.resources.getDimensionPixelOffset(R.dimen.dialog_swipe_margin)
        view.translationX = if (isRTL) offsetX else -offsetX

        // Because MIN_SCALE equals MIN_ALPHA, alpha ends up equal to the scale. At position 0.1,
        // scale = 0.9 and alpha = 0.85 + (0.05 / 0.15) * 0.15 = 0.9. From 0.15 outward, both stay
        // at 0.85.
        val scaleFactor = max(MIN_SCALE, 1.toFloat() - abs(position))
        view.scaleX = scaleFactor
        view.scaleY = scaleFactor
        view.alpha = (MIN_ALPHA + (scaleFactor - MIN_SCALE) / (1.toFloat() - MIN_SCALE) * (1.toFloat() - MIN_ALPHA))
    }

    companion object {
        private const val MIN_SCALE = 0.85f
        private const val MIN_ALPHA = 0.85f
    }
}
