/*
 * Turns holding the send button into a growing preview. While the button is pressed, a runnable
 * ticks every 500 ms. On the second tick it shows the preview container and starts scaling the
 * text up, and later ticks raise pressLevel up to 4. Releasing or cancelling stops the loop and
 * hides and resets the preview. presenter.submit runs only for a release inside the button.
 * attachTouchListener must be called once to hide the preview and start listening.
 */
package com.zalvaza.himabu.post.create

import android.graphics.Rect
import android.view.MotionEvent
import android.view.MotionEvent.ACTION_CANCEL
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_UP
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.jakewharton.rxbinding3.view.touches
import io.reactivex.functions.Consumer

class PostPreviewTouchHandler(
    private val presenter: PostCreatePresenter,
    private val previewContainer: ViewGroup,
    private val sendButton: View
) {
  /**
   * The container's first child must be a TextView, or the cast throws when the handler is built.
   */
  private val previewText = previewContainer.getChildAt(0) as TextView

  private var tickCount = 0
  var pressLevel = 0
  private val hitRect = Rect()

  private val longPressRunner = object : Runnable {
    override fun run() {
      // The first tick runs right after the press and the second about 500 ms later, which shows
      // the preview. pressLevel then climbs on ticks 3 to 6 and reaches 4 about 2.5 s into the
      // hold.
      tickCount++

      if (tickCount == 2) {
        previewContainer.visibility = View.VISIBLE

        previewText.animate()
            .scaleX(6f)
            .scaleY(6f)
            .setDuration(2000L)
            .start()
      } else if (tickCount > 2) {
        if (pressLevel < 4) {
          pressLevel++
        }
      }

      // Reschedules itself; the loop stops only when ACTION_UP or ACTION_CANCEL removes the callback.
      previewContainer.postDelayed(this, 500L)
    }
  }

  fun attachTouchListener() {
    previewContainer.visibility = View.GONE

    val touches = sendButton.touches()

    // Errors from the touch stream are ignored by IgnoreErrorConsumer.
    touches.subscribe(ConsumerAdapter { handleTouchEvent(it as MotionEvent) }, IgnoreErrorConsumer)
  }

  private fun handleTouchEvent(event: MotionEvent) {
    // The hit rect is in the parent's coordinates.
    sendButton.getHitRect(hitRect)

    when (event.action) {
      ACTION_DOWN -> {
        tickCount = 0
        pressLevel = 0

        previewContainer.post(longPressRunner)
      }

      ACTION_UP, ACTION_CANCEL -> {
        previewText.clearAnimation()

        previewText.animate().scaleX(1f).scaleY(1f).setDuration(0L).start()

        previewContainer.visibility = View.GONE
        previewContainer.removeCallbacks(longPressRunner)

        // Event coordinates are relative to the button. Adding the button's position moves them
        // into the parent's frame, so they can be tested against hitRect.
        val x = sendButton.x + event.x
        val y = sendButton.y + event.y

        if (event.action == ACTION_UP && hitRect.contains(x.toInt(), y.toInt())) {
          presenter.submit()
        }
      }
    }
  }

  private object IgnoreErrorConsumer : Consumer<Throwable> {
    override fun accept(e: Throwable?) {
      // ignore
    }
  }
}
