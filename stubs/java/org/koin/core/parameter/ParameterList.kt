// Stand-in for Koin 1.0.x org.koin.core.parameter: ParameterList (the values passed to a definition,
// read positionally or destructured), ParameterDefinition, parametersOf, emptyParameterDefinition.
package org.koin.core.parameter

import org.koin.error.NoParameterFoundException

/** Supplies the parameters of one request; a definition reads them by position or destructures them. */
typealias ParameterDefinition = () -> ParameterList

class ParameterList(vararg val values: Any?) {

    val size: Int get() = values.size

    @Suppress("UNCHECKED_CAST")
    operator fun <T> get(index: Int): T {
        if (index !in values.indices) {
            throw NoParameterFoundException("No parameter at position $index: the request passed ${values.size} ($this)")
        }
        return values[index] as T
    }

    operator fun <T> component1(): T = get(0)
    operator fun <T> component2(): T = get(1)
    operator fun <T> component3(): T = get(2)
    operator fun <T> component4(): T = get(3)
    operator fun <T> component5(): T = get(4)

    override fun toString(): String = values.joinToString(prefix = "[", postfix = "]")
}

fun parametersOf(vararg values: Any?): ParameterList = ParameterList(*values)

fun emptyParameterDefinition(): ParameterDefinition = { ParameterList() }
