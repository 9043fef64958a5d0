/*
 * Lets onBindCallUserBindingView of a TimelineFragment be passed around as a (View) -> Any?
 * function value.
 */
package com.zalvaza.himabu.post.timeline

import android.view.View
import kotlin.jvm.internal.FunctionReference

/** 関数変数化 */
internal class BindCallUserBindingViewFunction(fragment: TimelineFragment) :
    FunctionReference(1, fragment), (View) -> Any? {

    /**
     * receiver is the fragment given to the constructor, so this cast holds; each call forwards
     * the View unchanged.
     */
    override fun invoke(p1: View) = (receiver as TimelineFragment).onBindCallUserBindingView(p1)
    override fun getOwner() = TimelineFragment::class
    override val name: String get() = "onBindCallUserBindingView"
    override fun getSignature() = "onBindCallUserBindingView(Landroid/view/View;)V"
}
