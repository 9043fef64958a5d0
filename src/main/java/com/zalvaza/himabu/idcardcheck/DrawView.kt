package com.zalvaza.himabu.idcardcheck

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.annotation.ColorInt

/**
 * Lets the user draw over the card photo (to cover what must not be sent). Strokes are kept in
 * view pixels; drawStrokes paints them onto any canvas, so the caller can scale the canvas to the
 * photo's size.
 */
class DrawView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val strokes = mutableListOf<Path>()
    private var currentStroke: Path? = null

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
    }

    /**
     * The width is in dp.
     */
    fun setStrokeStyle(width: Float, @ColorInt color: Int) {
        paint.strokeWidth = width * resources.displayMetrics.density
        paint.color = color
        invalidate()
    }

    fun hasStrokes(): Boolean = strokes.isNotEmpty()

    /**
     * Removes the last finished or running stroke; does nothing when there is none.
     */
    fun undo() {
        if (strokes.isEmpty()) return
        strokes.removeAt(strokes.lastIndex)
        currentStroke = null
        invalidate()
    }

    fun drawStrokes(canvas: Canvas) {
        strokes.forEach { canvas.drawPath(it, paint) }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawStrokes(canvas)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val stroke = Path().apply { moveTo(event.x, event.y) }
                strokes.add(stroke)
                currentStroke = stroke
            }
            // A tap without a move still leaves a dot, thanks to the round cap.
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> currentStroke?.lineTo(event.x, event.y)
            MotionEvent.ACTION_CANCEL -> currentStroke = null
            else -> return false
        }
        if (event.actionMasked == MotionEvent.ACTION_UP) currentStroke = null
        invalidate()
        return true
    }
}
