/*
 * Shows a waiting screen with an alpaca and a loading-dots indicator, both started together by
 * startAnimations. Each animation plays once straight away and once more after an Rx timer fires.
 * The two Disposable fields hold those timers so that stopTimers, or a later startAnimations call,
 * can cancel replays that are still pending.
 */
package com.zalvaza.himabu.call.customview

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.common.custom.AlpacaView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import java.util.concurrent.TimeUnit

class VideoWaitingView : LinearLayout {
    private val alpacaView: AlpacaView
    private val loadingView: LoadingView

    /**
     * Stay non-null after disposal; disposing an already-disposed handle has no effect.
     */
    private var alpacaTimer: Disposable? = null
    private var loadingTimer: Disposable? = null

    constructor(context: Context) : super(context) {
        inflate(context, R.layout.view_video_waiting, this)
        alpacaView = findViewById(R.id.alpacaView)
        loadingView = findViewById(R.id.loadingView)
        orientation = VERTICAL
        gravity = Gravity.CENTER
        setBackgroundResource(R.color.bg_call)
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        inflate(context, R.layout.view_video_waiting, this)
        alpacaView = findViewById(R.id.alpacaView)
        loadingView = findViewById(R.id.loadingView)
        orientation = VERTICAL
        gravity = Gravity.CENTER
        setBackgroundResource(R.color.bg_call)
    }

    constructor(
        context: Context,
        attributeSet: AttributeSet,
        defStyleAttr: Int
    ) : super(context, attributeSet, defStyleAttr) {
        inflate(context, R.layout.view_video_waiting, this)
        alpacaView = findViewById(R.id.alpacaView)
        loadingView = findViewById(R.id.loadingView)
        orientation = VERTICAL
        gravity = Gravity.CENTER
        setBackgroundResource(R.color.bg_call)
    }

    @SuppressLint("CheckResult")
    fun startAnimations() {
        // Cancels timers left from an earlier call so they cannot fire on top of the new run.
        stopTimers()
        alpacaView.playEarAnimation()
        loadingView.startDotsAnimation()
        // Observable.timer emits a single value, so the alpaca replays once after 3 s and the dots
        // once after 1640 ms, with no loop; observeOn moves the callback to the main thread
        // because timer emits on a background scheduler by default.
        alpacaTimer = Observable.timer(3, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ alpacaView.playEarAnimation() }, AlpacaTimerErrorHandler)
        loadingTimer = Observable.timer(1640, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ loadingView.startDotsAnimation() }, LoadingTimerErrorHandler)
    }

    fun stopTimers() {
        alpacaTimer?.dispose()
        loadingTimer?.dispose()
    }

    /**
     * Takes any timer error and ignores it, as LoadingTimerErrorHandler does.
     */
    private object AlpacaTimerErrorHandler : Consumer<Throwable> {
        override fun accept(t: Throwable?) {}
    }

    private object LoadingTimerErrorHandler : Consumer<Throwable> {
        override fun accept(t: Throwable?) {}
    }
}
