/*
 * Adapts a Kotlin function to RxJava's Consumer by forwarding each value.
 */
package com.zalvaza.himabu.profile.fragment

import io.reactivex.functions.Consumer

private class LambdaConsumer<T>(private val function: (T) -> Unit) : Consumer<T> {
    override fun accept(t: T) {
        function(t)
    }
}
