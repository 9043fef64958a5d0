/*
 * Rx error consumer that silently discards failures from background deletions.
 */
package com.zalvaza.himabu

import io.reactivex.functions.Consumer

object DeleteErrorIgnorer : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        // ignore.
    }
}
