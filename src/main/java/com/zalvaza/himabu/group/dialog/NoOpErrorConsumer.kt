/*
 * Error consumer that ignores every error passed to it.
 */
package com.zalvaza.himabu.group.dialog

import io.reactivex.functions.Consumer

object NoOpErrorConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable?) {
        // 何もしない
    }
}
