/*
 * Sizes a profile icon image and toggles a VIP highlight on a separate overlay view inside the
 * same container. The init block applies padding and margins from IconSize once, at construction.
 * setVip can then be called on every bind: it resets the overlay and, for VIP users, adds a tinted
 * background and starts an animation.
 */
package com.zalvaza.himabu.ui.viewholder

import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.ViewIdResources
import jp.bralevio.android.utils.view.getTintedDrawable
import jp.bralevio.android.utils.view.lazyNone
import jp.bralevio.android.utils.view.dpToPx as pxFromDp

class AnimatedProfileIconHolder(private val view: View, animationSize: IconSize) {

    /**
     * Values are in dp and are converted to pixels in init; for example, Medium gives 1dp padding
     * and 2.5dp margin on every side.
     */
    enum class IconSize(val padding: Float, val margin: Float) {
        Small(1f, 2f), Medium(1f, 2.5f), Large(1.5f, 2.5f), ExtraLarge(2f, 3f)
    }

    init {
        val imageView = view.findViewById<ImageView>(ViewIdResources.imageProfileIcon)

        val padding = imageView.pxFromDp(animationSize.padding)
        imageView.setPadding(padding, padding, padding, padding)

        // The cast requires the image's parent to supply margin layout params; any other type
        // throws ClassCastException.
        val layoutParams = imageView.layoutParams as ViewGroup.MarginLayoutParams
        val margin = imageView.pxFromDp(animationSize.margin)
        layoutParams.setMargins(margin, margin, margin, margin)
        // Assigning the params back is what makes the new margins apply.
        imageView.layoutParams = layoutParams
    }

    /**
     * Loaded once and reused across setVip calls.
     */
    private val vipAnimation by lazyNone {
        AnimationUtils.loadAnimation(view.context, R.anim.vip_profile_icon)
    }

    fun setVip(vip: Boolean) {
        val animationView = view.findViewById<View>(ViewIdResources.viewProfileVipAnimation)

        // Resetting first means a recycled view that was VIP loses its background and animation
        // when bound to a non-VIP user; INVISIBLE keeps the overlay's space in the layout.
        animationView.background = null
        animationView.visibility = if (vip) View.VISIBLE else View.INVISIBLE
        animationView.clearAnimation()
        if (vip) {
            animationView.background = animationView.context.getTintedDrawable(
                R.drawable.bg_vip_user_icon)
            animationView.startAnimation(vipAnimation)
        }
    }
}
