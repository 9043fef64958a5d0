/*
 * Square pie-style progress view. The sector for the current progress is filled clockwise from
 * twelve o'clock with color, and the rest of the circle uses a semi-transparent primary color.
 */
package com.zalvaza.himabu.common.custom

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.annotation.Keep
import androidx.core.graphics.ColorUtils
import com.bralevio.himabuThai.R
import jp.bralevio.android.utils.view.color

@Keep
class ProgressCircle : View {
    private var color: Int = 0
    private var progress: Float = 0.toFloat()
    /**
     * Alpha 140 of 255 on the primary color.
     */
    private var baseColor: Int = ColorUtils.setAlphaComponent(color(R.color.primary), 140)
    private var size: Float = 0.toFloat()
    private val rectF = RectF()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    constructor(context: Context) : super(context) {

    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Example: progress 0.25 gives a sweep of 90. The base arc starts at 0 degrees (three
        // o'clock) and covers 270, and the progress arc starts at -90 (twelve o'clock) and covers
        // 90; canvas angles run clockwise.
        val sweep = 360 * progress

        paint.color = baseColor
        canvas.drawArc(rectF, -90 + sweep, 360 - sweep, true, paint)
        paint.color = color
        canvas.drawArc(rectF, -90f, sweep, true, paint)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Keep the view square
        super.onMeasure(widthMeasureSpec, widthMeasureSpec)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Only the width sets the drawing square, matching the square measurement.
        size = w.toFloat()
        rectF.set(0f, 0f, size, size)
    }

    fun setProgress(progress: Float) {
        // Values above 1 are capped at 1; values below 0 are not clamped. postInvalidate lets this
        // be called off the UI thread.
        this.progress = if (progress > 1) 1f else progress
        postInvalidate()
    }
}
