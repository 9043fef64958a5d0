/*
 * Lets onProfileClick of a TimelineFragment be passed around as a (User) -> Any? function value.
 */
package com.zalvaza.himabu.post.timeline

import com.zalvaza.himabu.model.realm.User
import kotlin.jvm.internal.FunctionReference

/** 関数変数化 */
internal class ProfileClickFunction(fragment: TimelineFragment) : FunctionReference(1, fragment), (User) -> Any? {
    override fun invoke(p1: User) = (receiver as TimelineFragment).onProfileClick(p1)
    override fun getOwner() = TimelineFragment::class
    override val name: String get() = "onProfileClick"
    /**
     * The descriptor uses the realm User class path, matching the (User) parameter type rather
     * than Post.
     */
    override fun getSignature() = "onProfileClick(Lcom/zalvaza/himabu/model/realm/User;)V"
}
