// Stand-in for Koin 1.0.x org.koin.dsl.definition: BeanDefinition (one single or factory declaration,
// with the secondary types added by `bind`) and Definition (the lambda that builds the instance).
package org.koin.dsl.definition

import org.koin.core.parameter.ParameterList
import kotlin.reflect.KClass

typealias Definition<T> = (ParameterList) -> T

class BeanDefinition<out T : Any>(
    val name: String,
    val clazz: KClass<*>,
    val kind: Kind,
    val definition: Definition<T>
) {
    val types = ArrayList<KClass<*>>()

    /** Makes the instance resolvable by [clazz] too, which it must implement or extend. */
    infix fun bind(clazz: KClass<*>): BeanDefinition<T> {
        require(clazz.java.isAssignableFrom(this.clazz.java)) {
            "${this.clazz.java.name} cannot be bound to ${clazz.java.name}: it is not a subtype"
        }
        types += clazz
        return this
    }

    fun isKindOf(type: KClass<*>): Boolean = clazz == type || type in types

    override fun toString(): String =
            "${kind.name.lowercase()} ${clazz.java.name}" + if (name.isNotEmpty()) " named '$name'" else ""

    enum class Kind { SINGLE, FACTORY }
}
