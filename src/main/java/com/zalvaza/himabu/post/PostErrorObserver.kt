/*
 * Delivers failed-post events from PostManager as callbacks on the main thread, and only while the
 * owning lifecycle is resumed. onResume subscribes to the manager's event stream, keeps only
 * PostFailed events and calls doOnPostError with the error and an ErrorAction. onPause disposes
 * the subscription, so failures emitted while paused are never delivered.
 */
package com.zalvaza.himabu.post

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.zalvaza.himabu.api.error.ErrorAction
import com.zalvaza.himabu.post.PostManager.PostEvent
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate

class PostErrorObserver(
    private val postManager: PostManager,
    private val doOnPostError: (Throwable, ErrorAction) -> Unit
) : LifecycleObserver {

    /**
     * Non-null only between ON_RESUME and ON_PAUSE; it is cleared so that a second pause does
     * nothing.
     */
    private var subscription: Disposable? = null

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause() {
        subscription?.dispose()
        subscription = null
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        subscription = postManager.events
            .filter(ErrorEventFilter)
            .map(ErrorEventMapper)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Reposts get their own action; every other post type maps to Default.
                val action = if (it.post.postType == "repost") {
                    ErrorAction.Repost
                } else {
                    ErrorAction.Default
                }
                doOnPostError.invoke(it.throwable, action)
            }, EmptyErrorConsumer)
    }

    private object ErrorEventFilter : Predicate<PostEvent> {
        override fun test(event: PostEvent) = event is PostEvent.PostFailed
    }

    private object ErrorEventMapper : Function<PostEvent, PostEvent.PostFailed> {
        /**
         * The cast relies on ErrorEventFilter having already dropped other event types.
         */
        override fun apply(event: PostEvent) = event as PostEvent.PostFailed
    }

    private object EmptyErrorConsumer : Consumer<Throwable> {
        override fun accept(t: Throwable?) {}
    }

}
