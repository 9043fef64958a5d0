/*
 * Singleton RxJava Consumer that receives a Throwable, possibly null, and discards it.
 */
package com.zalvaza.himabu.post.timeline

import io.reactivex.functions.Consumer

/** エラーを無視する */
internal object IgnoreErrorConsumer : Consumer<Throwable> {
    override fun accept(throwable: Throwable?) = Unit
}
