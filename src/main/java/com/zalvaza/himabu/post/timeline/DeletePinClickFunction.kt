/*
 * Exposes onDeletePinClick of a TimelineFragment as a no-argument function value.
 */
package com.zalvaza.himabu.post.timeline

import kotlin.jvm.internal.FunctionReference

/** 関数変数化 */
internal class DeletePinClickFunction(fragment: TimelineFragment) : FunctionReference(0, fragment), () -> Any? {
    override fun invoke() = (receiver as TimelineFragment).onDeletePinClick()       // ピン立て解除
    override fun getOwner() = TimelineFragment::class
    override val name: String get() = "onDeletePinClick"
    /**
     * The arity 0 passed to FunctionReference matches the empty parameter list in this descriptor.
     */
    override fun getSignature() = "onDeletePinClick()V"
}
