/*
 * Exposes fetchSnsSharedUsers of a TimelineFragment as a no-argument () -> Any? value.
 */
package com.zalvaza.himabu.post.timeline

import kotlin.jvm.internal.FunctionReference

/** 関数変数化 */
internal class FetchSnsSharedUsersFunction(fragment: TimelineFragment) :
    FunctionReference(0, fragment), () -> Any? {

    /**
     * The fetch runs on the bound fragment each time this is invoked, not once at construction.
     */
    override fun invoke() = (receiver as TimelineFragment).fetchSnsSharedUsers()
    override fun getOwner() = TimelineFragment::class
    override val name: String get() = "fetchSnsSharedUsers"
    override fun getSignature() = "fetchSnsSharedUsers()V"
}
