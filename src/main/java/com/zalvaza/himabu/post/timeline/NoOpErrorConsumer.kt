/*
 * Discards every Throwable it receives, including null, so errors are neither logged nor rethrown.
 */
package com.zalvaza.himabu.post.timeline

import io.reactivex.functions.Consumer

/** Error受け取り用（何もしない） */
internal object NoOpErrorConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable?) {}

}
