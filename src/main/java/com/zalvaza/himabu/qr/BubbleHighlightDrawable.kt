/*
 * The hole is rebuilt from the anchor's position on every draw, so it follows the anchor. The
 * anchor's left, top, right and bottom are relative to its parent, so the canvas must share that
 * coordinate space. One Paint serves all three passes, switching xfermode and style between them.
 */
package com.zalvaza.himabu.qr

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.view.View

/**
 * Fills the canvas with a color, clears a rounded rectangle at the anchor view's position
 * and outlines that hole with a stroke.
 */
internal class BubbleHighlightDrawable(private val backgroundColor: Int,
                                       private val strokeColor: Int,
                                       private val cornerRadius: Int,
                                       private val strokeWidth: Int,
                                       private val anchorView: View) : Drawable() {
    private val srcOverMode = PorterDuffXfermode(PorterDuff.Mode.SRC_OVER)
    private val clearMode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    private val bounds = RectF()
    private val paint = Paint().apply {
        this.strokeWidth = this@BubbleHighlightDrawable.strokeWidth.toFloat()
        color = strokeColor
    }
    
    override fun draw(canvas: Canvas) {
        bounds.set(anchorView.left.toFloat(), anchorView.top.toFloat(),
            anchorView.right.toFloat(), anchorView.bottom.toFloat())
    
        paint.isAntiAlias = false
        paint.xfermode = srcOverMode
        paint.style = Paint.Style.FILL
        canvas.drawColor(backgroundColor)
    
        // The clear pass must come after the fill and the outline after the clear, or the fill
        // would cover the hole or the clear would erase the outline.
        paint.xfermode = clearMode
        canvas.drawRoundRect(bounds, cornerRadius.toFloat(),
            cornerRadius.toFloat(), paint)
    
        paint.isAntiAlias = true
        paint.xfermode = srcOverMode
        paint.style = Paint.Style.STROKE
        // The stroke straddles the rectangle's edge, half over the hole and half over the fill.
        canvas.drawRoundRect(bounds, cornerRadius.toFloat(), cornerRadius.toFloat(), paint)
    }
    
    /**
     * drawColor does not use the paint, so alpha and the color filter reach only the clear and
     * outline passes, never the background fill.
     */
    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }
    
    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }
    
    /**
     * Reported as translucent because of the cleared hole.
     */
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
