/*
 * Shows a draggable floating overlay bubble for a call. `show()` records the call type, sets a
 * blue video or green voice icon, adds up to four user avatars and attaches the view to the window
 * manager with the overlay params built in `init`; `hide()` detaches it. Touch handling moves the
 * window by rewriting `layoutParams` x/y through `setPosition`. On release, a movement under 2.5dp
 * counts as a tap and opens the activity for the stored call type; otherwise the window animates
 * horizontally to the nearer screen edge. While that animation runs, touches do not move the
 * window.
 */
package com.zalvaza.himabu.call.customview

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.graphics.Rect
import android.os.Build
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import app.imageloader.DefaultImageLoader
import app.imageloader.drawable.RoundedBackgroundDrawable as RoundedDrawable
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.base2.BaseActivity
import com.zalvaza.himabu.call.activity.CallActivity
import com.zalvaza.himabu.call.activity.TwilioVideoCallActivity
import com.zalvaza.himabu.call.activity.VideoCallActivity
import jp.bralevio.android.utils.view.dpToPx
import jp.bralevio.android.utils.view.screenSize
import jp.bralevio.android.utils.view.getTintedDrawable
import jp.bralevio.android.utils.view.lazyNone
import kotlin.math.absoluteValue

class FloatCallView(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    companion object {}

    enum class CallType {
        VOICE, VIDEO_TWILIO, VIDEO_WEBRTC
    }

    /**
     * Single params object shared by `show`, `setPosition` and `snapToEdge`, so it always holds
     * the overlay's current position.
     */
    private val layoutParams = WindowManager.LayoutParams()
    /**
     * Finger position inside the view at ACTION_DOWN, subtracted on each move so the view keeps
     * the same point under the finger instead of jumping its corner there.
     */
    private var touchOffsetX = 0f
    private var touchOffsetY = 0f
    private var rawTouchX = 0f
    private var rawTouchY = 0f
    /**
     * Down position in the same space as `rawTouchX`/`rawTouchY`, compared on ACTION_UP to tell a
     * tap from a drag.
     */
    private var downRawX = 0f
    private var downRawY = 0f
    /**
     * Set and cleared only by the snap animator's listener.
     */
    private var animating = false
    /**
     * Assigned by `show`, and read by `getActivityClass` when the bubble is tapped.
     */
    private lateinit var callType: CallType
    private val windowManager by lazyNone {
        context.applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    }
    private val imageLoader by lazyNone {
        DefaultImageLoader.with(context.applicationContext)
    }

    /**
     * Must come before the `callIcon` and `userIconsLayout` initializers, because Kotlin runs
     * initializers and init blocks in declaration order and `findViewById` needs the inflated
     * layout.
     */
    init {
        inflate(context, R.layout.view_float_call, this)
    }

    private val callIcon: ImageView = findViewById(R.id.imageCallIcon)
    private val userIconsLayout: FloatCallUserIconsLayout = findViewById(R.id.layoutUserIcons)

    init {
        // Overlay window placed at the right edge, slightly above the vertical center
        layoutParams.apply {
            type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            } else {
                WindowManager.LayoutParams.TYPE_PHONE
            }
            format = PixelFormat.RGBA_8888
            // Not focusable, so key input stays with the app behind; not touch-modal, so touches
            // outside the bubble reach the windows beneath.
            flags =
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            gravity = Gravity.START or Gravity.TOP
            width = WindowManager.LayoutParams.WRAP_CONTENT
            height = WindowManager.LayoutParams.WRAP_CONTENT
            val screenSize = context.screenSize
            x = screenSize.x
            y = screenSize.y / 2 - dpToPx(50f)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (animating) {
            // Skips position updates so a drag cannot fight the running snap animator.
            return super.onTouchEvent(event)
        }
        // The visible frame's top is subtracted from rawY so touch coordinates line up with the
        // space written into `layoutParams.y`.
        val contentTop = Rect().also {
            getWindowVisibleDisplayFrame(it)
        }.top
        rawTouchX = event.rawX
        rawTouchY = event.rawY - contentTop
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                touchOffsetX = event.x
                touchOffsetY = event.y
                downRawX = rawTouchX
                downRawY = rawTouchY
            }
            MotionEvent.ACTION_UP -> {
                // Example: down at (100, 200) and up at (102, 201) stays under 2.5dp on both axes,
                // so it is a tap; a 10px horizontal move becomes a drag and snaps.
                val thresholdPosition = dpToPx(2.5f)
                val isPressing = (downRawX - rawTouchX).absoluteValue < thresholdPosition &&
                    (downRawY - rawTouchY).absoluteValue < thresholdPosition
                if (isPressing) {
                    launchCallActivity()
                } else {
                    touchOffsetX = 0f
                    touchOffsetY = 0f
                    snapToEdge()
                }
            }
            MotionEvent.ACTION_MOVE -> {
                // Example: finger at raw (300, 500) with a down offset of (20, 30) places the
                // window at (280, 470).
                setPosition((rawTouchX - touchOffsetX).toInt(), (rawTouchY - touchOffsetY).toInt())
            }
            // A cancelled gesture never launches the activity; it only snaps back to an edge.
            MotionEvent.ACTION_CANCEL -> {
                snapToEdge()
            }
        }
        return super.onTouchEvent(event)
    }

    fun show(callType: CallType, userIconUrls: List<String>) {
        this.callType = callType
        setCallIcon(isVideo = callType != CallType.VOICE)
        loadUserIcons(userIconUrls)
        windowManager.addView(this, layoutParams)
    }

    fun hide() {
        windowManager.removeView(this)
    }

    private fun loadUserIcons(userIconUrls: List<String>) {
        // Only the first four URLs are used; each gets a new center-cropped ImageView appended to
        // `userIconsLayout`.
        userIconUrls.take(4)
            .forEach { userIconUrl ->
                ImageView(context).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    userIconsLayout.addView(this)
                    imageLoader.loadUrl(this, userIconUrl)
                }
            }
    }

    private fun setPosition(posX: Int, posY: Int) {
        // `updateViewLayout` needs the view attached, so moves before `show` or after `hide` are
        // dropped, including late animation frames.
        parent ?: return
        layoutParams.x = posX
        layoutParams.y = posY
        windowManager.updateViewLayout(this, layoutParams)
    }

    private fun setCallIcon(isVideo: Boolean) {
        callIcon.background = RoundedDrawable(
            resources = callIcon.resources,
            fillColor = if (isVideo) R.color.button_bg_blue else R.color.button_bg_green
        )
        callIcon.setImageDrawable(
            getTintedDrawable(
                context = callIcon.context,
                resource = if (isVideo) R.drawable.ic_video else R.drawable.ic_call,
                colorResource = R.color.surface
            )
        )
    }

    private fun snapToEdge() {
        // Example: screen width 1080, view width 200: x=500 gives center 600 > 540, so it ends at
        // 880; x=300 gives 400 < 540, so it ends at 0.
        val screenSize = context.screenSize
        val size = screenSize.x
        val middle = width / 2
        val startX = layoutParams.x
        val endX = if (startX + middle > size / 2) {
            size - width
        } else {
            0
        }
        ValueAnimator.ofFloat(0f, 1f)
            .apply {
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // The hardware layer is used only while the animation runs, then dropped.
                        setLayerType(View.LAYER_TYPE_NONE, null)
                        animating = false
                    }

                    override fun onAnimationStart(animation: Animator) {
                        setLayerType(View.LAYER_TYPE_HARDWARE, null)
                        animating = true
                    }
                })
                // Interpolates x linearly from `startX` to `endX` by the animated fraction and
                // keeps the current y.
                addUpdateListener {
                    setPosition(
                        posX = startX + ((endX - startX) * it.animatedFraction).toInt(),
                        posY = layoutParams.y
                    )
                }
            }
            .start()
    }

    private fun launchCallActivity() {
        val intent = Intent(context, getActivityClass())
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent slot and refreshes it
        // with this intent before sending.
        PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            .send()
    }

    private fun getActivityClass(): Class<out BaseActivity> =
        when (callType) {
            CallType.VOICE -> CallActivity::class.java
            CallType.VIDEO_TWILIO -> TwilioVideoCallActivity::class.java
            CallType.VIDEO_WEBRTC -> VideoCallActivity::class.java
        }
}
