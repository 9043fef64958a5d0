/*
 * Singleton RxJava Consumer that swallows every Throwable it receives, null included.
 */
package com.zalvaza.himabu.post.timeline

import io.reactivex.functions.Consumer

/** エラーを無視する */
internal object SilentErrorConsumer : Consumer<Throwable> {
    override fun accept(throwable: Throwable?) = Unit
}
