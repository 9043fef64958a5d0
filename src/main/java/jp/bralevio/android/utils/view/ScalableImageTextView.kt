package jp.bralevio.android.utils.view

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import kotlin.math.roundToInt

/**
 * TextView whose compound drawables (left, top, right, bottom) are scaled to the height of one
 * text line, keeping each drawable's aspect ratio, so icons follow the text size.
 */
open class ScalableImageTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    override fun setCompoundDrawables(left: Drawable?, top: Drawable?, right: Drawable?, bottom: Drawable?) {
        // The bounds are set before the drawables are handed over, because TextView reads their
        // sizes when they are set.
        for (drawable in listOf(left, top, right, bottom)) scaleDrawable(drawable)
        super.setCompoundDrawables(left, top, right, bottom)
    }

    override fun setTextSize(unit: Int, size: Float) {
        super.setTextSize(unit, size)
        // Handing the drawables over again rescales them to the new line height.
        val drawables = compoundDrawables
        setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3])
    }

    /**
     * Sets the bounds of [drawable] to the line height. A drawable without an intrinsic size gets
     * a square.
     */
    private fun scaleDrawable(drawable: Drawable?) {
        // Also called from the super constructor, when the paint and so lineHeight are ready.
        val height = lineHeight
        if (height <= 0 || drawable == null) return
        val width = if (drawable.intrinsicWidth > 0 && drawable.intrinsicHeight > 0) {
            (height * drawable.intrinsicWidth / drawable.intrinsicHeight.toFloat()).roundToInt()
        } else {
            height
        }
        val bounds = drawable.bounds
        if (bounds.width() != width || bounds.height() != height) {
            drawable.setBounds(0, 0, width, height)
        }
    }
}
