/*
 * Binds one color choice, keyed by an Int index, as a swatch in a picker. Each time the item is
 * bound, applyColor works out from that index the text color, the background, a 2dp stroke that
 * marks selection, and whether the swatch is enabled. It asks the constructor callbacks for these
 * answers on every bind.
 */
package com.zalvaza.himabu.post.d

import android.graphics.drawable.GradientDrawable
import android.widget.TextView
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.model.Post
import jp.bralevio.android.utils.view.ItemBinding
import jp.bralevio.android.utils.view.dpToPx
import jp.bralevio.android.utils.view.color as getColorCompat

class PostColorHolder(
        private val onItemClick: (Int) -> Unit,
        private val isBgIndex: (Int) -> Boolean,
        private val isBgColorEnabled: () -> Boolean,
        private val isItemSelected: (Int) -> Boolean,
        private val getBgDrawable: (Int) -> GradientDrawable?
) : ItemBinding<Int>(R.layout.item_post_color) {

    /**
     * Fallback swatch, used when getBgDrawable returns null: the surface color with 5dp corners.
     */
    private fun createDefaultBackground(): GradientDrawable {
        return GradientDrawable().apply {
            setColor(itemView.context.getColorCompat(R.color.surface))
            cornerRadius = itemView.context.dpToPx(5f).toFloat()
        }
    }

    override fun matches(item: Any): Boolean {
        return item is Int
    }

    override fun bindItem(item: Int) {
        applyColor(item)
    }

    override fun onAttach() {
        itemView bindClick onItemClick
    }

    protected fun applyColor(color: Int) {
        // An index that isBgIndex rejects is always enabled; a background index is enabled only
        // while isBgColorEnabled returns true.
        val isColorEnabled = isBgIndex(color).not() || isBgColorEnabled()

        // An index outside TEXT_COLORS, such as -1 or its size, falls back to white.
        val textColor = Post.TEXT_COLORS.getOrNull(color) ?: com.bralevio.webrtclib.R.color.white

        val bgDrawable = getBgDrawable(color)
        val bg = bgDrawable ?: createDefaultBackground()

        // The stroke is primary when the item is selected, transparent over a supplied drawable,
        // and border on the fallback.
        bg.setStroke(
                itemView.resources.dpToPx(2f),

                itemView.resources.getColorCompat(
                        if (isItemSelected(color)) R.color.primary
                        else if (bgDrawable != null) com.bralevio.webrtclib.R.color.transparent
                        else R.color.border
                ))

        itemView.findViewById<TextView>(ViewIdResources.textColorView).apply {
            setTextColor(itemView.resources.getColorCompat(textColor))
        }

        itemView.findViewById<TextView>(ViewIdResources.textColorView).background = bg

        itemView.isEnabled = isColorEnabled
        // Disabled swatches are also drawn at 30% opacity.
        itemView.alpha = if (isColorEnabled) 1f else 0.3f
    }

}
