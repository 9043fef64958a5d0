/*
 * Wraps a Kotlin lambda as an RxJava Function that passes each input straight through.
 */
package com.zalvaza.himabu.group.fragment

import io.reactivex.functions.Function

internal class FunctionAdapter(private val function: (Any?) -> Any?) : Function<Any?, Any?> {
    override fun apply(t: Any): Any? {
        return function.invoke(t)
    }
}
