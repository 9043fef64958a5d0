/*
 * Describes the users property of GetUsersResponse as a Kotlin property reference: get returns the
 * receiver's users list, while the owner, JVM getter signature and name identify it.
 */
package com.zalvaza.himabu.group.fragment

import com.zalvaza.himabu.api.response.GetUsersResponse
import kotlin.jvm.internal.PropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal object UsersPropertyReference : PropertyReference1() {
    override fun get(receiver: Any?): Any? {
        // A receiver of any other type throws ClassCastException.
        return (receiver as GetUsersResponse).users
    }

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(GetUsersResponse::class.java)
    }

    override fun getSignature(): String {
        return "getUsers()Ljava/util/List;"
    }

    override val name: String
        get() = "users"
}
