// Stand-in for Koin 1.0.x org.koin.standalone: KoinComponent and its inject/get, for classes that are
// not Android components (views, receivers, models).
package org.koin.standalone

import org.koin.core.KoinContext
import org.koin.core.parameter.ParameterDefinition
import org.koin.core.parameter.emptyParameterDefinition

interface KoinComponent {
    fun getKoin(): KoinContext = StandAloneContext.koinContext
}

/** Resolved on first read of the property, then kept. */
inline fun <reified T : Any> KoinComponent.inject(
    name: String = "",
    noinline parameters: ParameterDefinition = emptyParameterDefinition()
): Lazy<T> = lazy { get<T>(name, parameters) }

inline fun <reified T : Any> KoinComponent.get(
    name: String = "",
    noinline parameters: ParameterDefinition = emptyParameterDefinition()
): T = getKoin().get(name, null, parameters)
