/*
 * Adapts a Kotlin function into an RxJava Consumer, discarding the function's result.
 */
package com.zalvaza.himabu.post.viewholder

import io.reactivex.functions.Consumer

private class FunctionConsumer(private val function: (t: Any?) -> Any?) : Consumer<Any?> {

    override fun accept(value: Any?) {
        function.invoke(value)
    }

}
