package com.zalvaza.himabu.qr

import io.reactivex.functions.Consumer

/**
 * An adapter for converting a function to a [Consumer].
 */
private class ConsumerAdapter<T>(private val action: (T) -> Unit) : Consumer<T> {
    /**
     * Passes each value straight to action. Any exception it throws reaches the caller.
     */
    override fun accept(t: T) = action(t)
}
