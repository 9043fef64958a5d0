/*
 * An RxJava consumer that accepts each Boolean and does nothing with it.
 */
package com.zalvaza.himabu.report

import io.reactivex.functions.Consumer

internal object NoOpBooleanConsumer : Consumer<Boolean> {
    override fun accept(value: Boolean) {}
}
