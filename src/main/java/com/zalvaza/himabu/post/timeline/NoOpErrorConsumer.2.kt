/*
 * Singleton RxJava Consumer that accepts any Throwable, null included, and does nothing with it.
 */
package com.zalvaza.himabu.post.timeline

import io.reactivex.functions.Consumer

/** エラーを無視する */
internal object NoOpErrorConsumer : Consumer<Throwable> {
    override fun accept(throwable: Throwable?) = Unit
}
