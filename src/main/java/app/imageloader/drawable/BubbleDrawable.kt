package app.imageloader.drawable

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import androidx.annotation.ColorInt
import androidx.core.graphics.ColorUtils

/**
 * Chat bubble: a rounded rectangle of [radius] px corners with a triangular tail of [triangleSize]
 * px at its top corner, on the left when [isLeft] (incoming messages) or else on the right. The
 * tail takes room beside the body. Filled with [color] when [isFilled], else only outlined.
 *
 * Non-zero [leftPadding] / [topPadding] become the drawable's padding (the horizontal one on the
 * tail side grows by the tail), so a text view using it as background keeps its text inside the
 * body. While [isHighlighted], the bubble is drawn darker.
 */
class BubbleDrawable(
    @ColorInt color: Int,
    private val isLeft: Boolean,
    private val isFilled: Boolean = true,
    private val triangleSize: Int,
    private val radius: Int,
    private val leftPadding: Int = 0,
    private val topPadding: Int = 0
) : Drawable() {

    @ColorInt
    var fillColor: Int = color
        set(value) {
            field = value
            invalidateSelf()
        }

    var isHighlighted: Boolean = false
        set(value) {
            if (field != value) {
                field = value
                invalidateSelf()
            }
        }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()
    private val body = RectF()

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        val tail = triangleSize.toFloat()
        val strokeInset = if (isFilled) 0f else STROKE_WIDTH / 2f
        body.set(
            bounds.left + (if (isLeft) tail else 0f) + strokeInset,
            bounds.top + strokeInset,
            bounds.right - (if (isLeft) 0f else tail) - strokeInset,
            bounds.bottom - strokeInset
        )
        path.reset()
        path.addRoundRect(body, radius.toFloat(), radius.toFloat(), Path.Direction.CW)
        if (triangleSize > 0) {
            // The tail starts at the body's top edge and points outwards, level with the top.
            val tip = if (isLeft) bounds.left.toFloat() else bounds.right.toFloat()
            val edge = if (isLeft) body.left else body.right
            path.moveTo(tip, body.top)
            path.lineTo(edge, body.top)
            path.lineTo(edge, body.top + tail)
            path.close()
        }
    }

    override fun draw(canvas: Canvas) {
        paint.color = if (isHighlighted) ColorUtils.blendARGB(fillColor, Color.BLACK, HIGHLIGHT_RATIO) else fillColor
        if (isFilled) {
            paint.style = Paint.Style.FILL
        } else {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = STROKE_WIDTH
        }
        canvas.drawPath(path, paint)
    }

    override fun getPadding(padding: Rect): Boolean {
        if (leftPadding == 0 && topPadding == 0) return false
        padding.set(
            leftPadding + if (isLeft) triangleSize else 0,
            topPadding,
            leftPadding + if (isLeft) 0 else triangleSize,
            topPadding
        )
        return true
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

    private companion object {
        const val STROKE_WIDTH = 2f
        const val HIGHLIGHT_RATIO = 0.2f
    }
}
