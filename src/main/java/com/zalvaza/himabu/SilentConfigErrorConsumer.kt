/*
 * Ignores errors from the maintenance config fetch in checkMaintenance.
 */
package com.zalvaza.himabu

import io.reactivex.functions.Consumer

internal object SilentConfigErrorConsumer : Consumer<Throwable> {
    override fun accept(e: Throwable) {
    }
}
