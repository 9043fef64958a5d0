// Stand-in for Koin 1.0.x org.koin.core.instance.InstanceRequest: what is asked of the registry.
package org.koin.core.instance

import org.koin.core.parameter.ParameterDefinition
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.core.scope.Scope
import kotlin.reflect.KClass

/** An empty name asks by type alone; a non-empty name picks the definition declared with it. */
class InstanceRequest(
    val name: String = "",
    val clazz: KClass<*>,
    val scope: Scope? = null,
    val parameters: ParameterDefinition = emptyParameterDefinition()
)
