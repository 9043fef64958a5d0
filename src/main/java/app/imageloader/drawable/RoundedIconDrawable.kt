package app.imageloader.drawable

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Rect
import android.graphics.drawable.Drawable
import kotlin.math.roundToInt

/**
 * Wraps [icon] with [strokePadding] dp of free space on every side, so the icon keeps a margin
 * inside the round area it is shown in. The intrinsic size is the icon's plus the padding; when
 * drawn in other bounds, the icon is scaled to the bounds less the padding and centred.
 */
class RoundedIconDrawable(
    private val icon: Drawable,
    strokePadding: Float
) : Drawable(), Drawable.Callback {

    private val paddingPx: Int = (strokePadding * Resources.getSystem().displayMetrics.density).roundToInt()

    init {
        icon.callback = this
    }

    override fun getIntrinsicWidth(): Int =
        if (icon.intrinsicWidth < 0) -1 else icon.intrinsicWidth + paddingPx * 2

    override fun getIntrinsicHeight(): Int =
        if (icon.intrinsicHeight < 0) -1 else icon.intrinsicHeight + paddingPx * 2

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        icon.setBounds(
            bounds.left + paddingPx,
            bounds.top + paddingPx,
            bounds.right - paddingPx,
            bounds.bottom - paddingPx
        )
    }

    override fun draw(canvas: Canvas) {
        icon.draw(canvas)
    }

    override fun setAlpha(alpha: Int) {
        icon.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        icon.colorFilter = colorFilter
    }

    @Suppress("DEPRECATION")
    override fun getOpacity(): Int = icon.opacity

    override fun isStateful(): Boolean = icon.isStateful

    override fun onStateChange(state: IntArray): Boolean = icon.setState(state)

    override fun invalidateDrawable(who: Drawable) {
        invalidateSelf()
    }

    override fun scheduleDrawable(who: Drawable, what: Runnable, `when`: Long) {
        scheduleSelf(what, `when`)
    }

    override fun unscheduleDrawable(who: Drawable, what: Runnable) {
        unscheduleSelf(what)
    }
}
