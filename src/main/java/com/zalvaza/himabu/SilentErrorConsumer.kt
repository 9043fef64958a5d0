/*
 * Ignores errors on the logout event stream subscribed at construction.
 */
package com.zalvaza.himabu

import io.reactivex.functions.Consumer

internal object SilentErrorConsumer : Consumer<Throwable> {
    override fun accept(e: Throwable) {
    }
}
