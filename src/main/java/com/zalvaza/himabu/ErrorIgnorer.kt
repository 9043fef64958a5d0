/*
 * Rx error consumer that discards every Throwable without logging or rethrowing it.
 */
package com.zalvaza.himabu

import io.reactivex.functions.Consumer

object ErrorIgnorer : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        // ignore.
    }
}
