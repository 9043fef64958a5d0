package app.imageloader.drawable

import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import androidx.annotation.ColorRes
import androidx.core.content.res.ResourcesCompat
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Background of one colour with rounded corners and an optional border.
 *
 * Colours are colour resources; [strokeWidth] and [cornerRadius] are in dp. Without a
 * [cornerRadius] the corners are half the shorter side, so the shape is a pill (a circle when
 * square). A border is drawn only with a [strokeColor], 1dp wide unless [strokeWidth] says otherwise.
 * The disabled colours, when given, are used while the view is disabled.
 */
open class RoundedBackgroundDrawable(
    resources: Resources,
    @ColorRes fillColor: Int,
    @ColorRes strokeColor: Int = 0,
    strokeWidth: Float = 1f,
    cornerRadius: Float? = null,
    @ColorRes disabledFillColor: Int = 0,
    @ColorRes disabledStrokeColor: Int = 0
) : GradientDrawable() {

    private val density = resources.displayMetrics.density

    /**
     * Null for the pill shape, whose radius follows the bounds.
     */
    private val radiusPx: Float? = cornerRadius?.let { it * density }

    init {
        setShape(RECTANGLE)
        setColor(colors(resources, fillColor, disabledFillColor))
        if (strokeColor != 0 && strokeWidth > 0f) {
            // At least one pixel, so a thin border stays visible on low-density screens.
            val widthPx = (strokeWidth * density).roundToInt().coerceAtLeast(1)
            setStroke(widthPx, colors(resources, strokeColor, disabledStrokeColor))
        }
        radiusPx?.let { setCornerRadius(it) }
    }

    override fun onBoundsChange(r: Rect) {
        super.onBoundsChange(r)
        if (radiusPx == null) setCornerRadius(min(r.width(), r.height()) / 2f)
    }

    private fun colors(resources: Resources, @ColorRes colorRes: Int, @ColorRes disabledColorRes: Int): ColorStateList {
        val color = ResourcesCompat.getColor(resources, colorRes, null)
        if (disabledColorRes == 0) return ColorStateList.valueOf(color)
        return ColorStateList(
            arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
            intArrayOf(ResourcesCompat.getColor(resources, disabledColorRes, null), color)
        )
    }
}
