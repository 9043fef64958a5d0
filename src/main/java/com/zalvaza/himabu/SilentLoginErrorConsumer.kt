/*
 * Ignores errors on the login event stream that starts registration.
 */
package com.zalvaza.himabu

import io.reactivex.functions.Consumer

internal object SilentLoginErrorConsumer : Consumer<Throwable> {
    override fun accept(e: Throwable) {
    }
}
