/*
 * Ignores failed user refreshes, so the ban state is left unchanged.
 */
package com.zalvaza.himabu

import io.reactivex.functions.Consumer

internal object SilentUserErrorConsumer : Consumer<Throwable> {
    override fun accept(e: Throwable) {
    }
}
