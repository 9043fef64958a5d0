/*
 * Wraps a Kotlin lambda as an RxJava Consumer, forwarding each item to it.
 */
package com.zalvaza.himabu.post.create

import io.reactivex.functions.Consumer

internal class ConsumerAdapter(private val block: (Any) -> Unit) : Consumer<Any> {
  override fun accept(t: Any) {
    block(t)
  }
}
