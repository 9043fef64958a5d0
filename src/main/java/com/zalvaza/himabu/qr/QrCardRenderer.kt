package com.zalvaza.himabu.qr

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.imageloader.drawable.TipDrawable
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.ViewIdResources
import jp.bralevio.android.utils.view.dpToPx
import jp.bralevio.android.utils.view.color as getColorCompat

/**
 * Contains helpers for rendering the QR card.
 */
object QrCardRenderer {
    /**
     * Centers the drawable on the bitmap with sides 20% of the bitmap width. A 500px-wide bitmap
     * gets a 100px icon. The bitmap must be mutable for Canvas to draw on it.
     */
    fun overlayIcon(bitmap: Bitmap, drawable: Drawable) {
        val iconSize = (bitmap.width * 0.2f).toInt()
        val canvas = Canvas(bitmap)
        drawable.setBounds((bitmap.width - iconSize) / 2, (bitmap.height - iconSize) / 2,
            (bitmap.width + iconSize) / 2, (bitmap.height + iconSize) / 2)
        drawable.draw(canvas)
    }
    
    
    /**
     * Renders the card off-screen into a 300x400dp bitmap. The view is never attached to a window.
     * Until both the QR and the icon have loaded, null is returned and no card is rendered.
     */
    fun renderCard(context: Context,
                   title: CharSequence,
                   subTitle: CharSequence,
                   description: CharSequence,
                   qrDrawable: Drawable?,
                   iconDrawable: Drawable?): Bitmap? {
        if (qrDrawable == null || iconDrawable == null) return null
        // Create the card view and configure the views.
        @SuppressLint("InflateParams")
        val view = LayoutInflater.from(context).inflate(R.layout.part_qr, null)
        // With a null parent, the root's layout params are ignored. The EXACTLY specs below alone
        // fix the card's size.
        val width = context.dpToPx(300f)
        val height = context.dpToPx(400f)
        view.setBackgroundColor(context.getColorCompat(R.color.primary))
        view.findViewById<TextView>(ViewIdResources.textTitle).text = title
        view.findViewById<TextView>(ViewIdResources.textSubTitle).text = subTitle
        view.findViewById<TextView>(ViewIdResources.textDescription).text = description
        view.findViewById<ImageView>(ViewIdResources.imageQr).setImageDrawable(qrDrawable)
        view.findViewById<ImageView>(ViewIdResources.imageIcon).setImageDrawable(iconDrawable)
        view.findViewById<View>(ViewIdResources.viewQrTip).background = TipDrawable(
            context.getColorCompat(com.bralevio.webrtclib.R.color.white), TipDrawable.Position.Bottom,
            context.dpToPx(12f))
        
        // Measure the view and layout it.
        val widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
        val heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
        // measure and layout must run before draw. Without them the view has zero size and nothing
        // is drawn.
        view.measure(widthMeasureSpec, heightMeasureSpec)
        view.layout(0, 0, width, height)
        
        // Draw the layout to the bitmap and return.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // The bitmap matches the laid-out size. At 3x density that is 900x1200 pixels, 4,320,000
        // bytes in ARGB_8888.
        view.draw(Canvas(bitmap))
        return bitmap
    }
}
