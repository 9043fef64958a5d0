package com.zalvaza.himabu.qr

import io.reactivex.functions.Predicate

/**
 * An adapter for converting a function to a [Predicate].
 */
private class PredicateAdapter<T>(private val predicate: (T) -> Boolean) : Predicate<T> {
    /**
     * Returns the function's result unchanged. Any exception it throws reaches the caller.
     */
    override fun test(t: T) = predicate(t)
}
