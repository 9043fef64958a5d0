/*
 * Draws a filled triangle whose apex points in the [Position] direction. onBoundsChange rebuilds
 * [path] from the bounds and draw only fills it with [paint], so nothing is drawn until bounds are
 * set. Alpha and colour filter change [paint] and redraw. The base lies on the edge opposite the
 * apex and is centred on that edge.
 */
package app.imageloader.drawable

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable
import androidx.annotation.ColorInt

/**
 * The pointed tip of a speech bubble: a triangle of [color] whose apex points to [position] and
 * whose height is [size] px (the base is twice as long). It fills the bounds along the base's
 * direction only up to that size and stays centred.
 */
class TipDrawable(
    @ColorInt color: Int,
    private val position: Position,
    private val size: Int
) : Drawable() {

    /**
     * Names the direction the apex points; the base lies on the opposite edge.
     */
    enum class Position { Top, Bottom, Left, Right }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        style = Paint.Style.FILL
    }

    private val path = Path()

    /**
     * Top and Bottom tips have a horizontal base, so they are twice as wide as they are tall; Left
     * and Right tips are the other way round.
     */
    override fun getIntrinsicWidth(): Int = if (isVertical) size * 2 else size

    override fun getIntrinsicHeight(): Int = if (isVertical) size else size * 2

    private val isVertical: Boolean
        get() = position == Position.Top || position == Position.Bottom

    /**
     * For size 10, Bottom and bounds (0,0)-(40,30): half is min(10, 20) = 10 and height is min(10,
     * 30) = 10, so the triangle is (10,0), (30,0), (20,10).
     */
    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        // The exact float centre keeps the apex centred when a side has an odd length.
        val cx = bounds.exactCenterX()
        val cy = bounds.exactCenterY()
        // Half of the base, limited to the bounds.
        val half = if (isVertical) minOf(size.toFloat(), bounds.width() / 2f) else minOf(size.toFloat(), bounds.height() / 2f)
        path.reset()
        when (position) {
            Position.Bottom -> {
                // The height is capped by the bounds so the apex stays inside them; in 6 px tall
                // bounds, size 10 puts the apex at top + 6.
                val height = minOf(size.toFloat(), bounds.height().toFloat())
                path.moveTo(cx - half, bounds.top.toFloat())
                path.lineTo(cx + half, bounds.top.toFloat())
                path.lineTo(cx, bounds.top + height)
            }
            Position.Top -> {
                val height = minOf(size.toFloat(), bounds.height().toFloat())
                path.moveTo(cx - half, bounds.bottom.toFloat())
                path.lineTo(cx + half, bounds.bottom.toFloat())
                path.lineTo(cx, bounds.bottom - height)
            }
            Position.Right -> {
                val width = minOf(size.toFloat(), bounds.width().toFloat())
                path.moveTo(bounds.left.toFloat(), cy - half)
                path.lineTo(bounds.left.toFloat(), cy + half)
                path.lineTo(bounds.left + width, cy)
            }
            Position.Left -> {
                val width = minOf(size.toFloat(), bounds.width().toFloat())
                path.moveTo(bounds.right.toFloat(), cy - half)
                path.lineTo(bounds.right.toFloat(), cy + half)
                path.lineTo(bounds.right - width, cy)
            }
        }
        // Closing the path joins the apex back to the start of the base.
        path.close()
    }

    override fun draw(canvas: Canvas) {
        canvas.drawPath(path, paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
