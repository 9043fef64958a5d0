/*
 * Lets a Kotlin function act as an RxJava Consumer by forwarding each value to it.
 */
package com.zalvaza.himabu.follow.recommend

import io.reactivex.functions.Consumer

class ConsumerAdapter<T>(private val function: (T) -> Unit): Consumer<T> {
    override fun accept(t: T) = function(t)
}
