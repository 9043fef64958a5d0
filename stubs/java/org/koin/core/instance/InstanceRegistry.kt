// Stand-in for Koin 1.0.x org.koin.core.instance.InstanceRegistry: holds the definitions of the started
// modules, resolves requests by type (declared or bound) and name, creates a single once and keeps it,
// creates a factory's instance on every request.
package org.koin.core.instance

import org.koin.core.parameter.ParameterDefinition
import org.koin.dsl.definition.BeanDefinition
import org.koin.error.BeanOverrideException
import org.koin.error.DependencyResolutionException
import org.koin.error.NoBeanDefFoundException

/**
 * Looks up definitions by type and name only and never reads the request's scope, so every
 * definition and single lives in one global space, unlike Koin's scopes.
 */
class InstanceRegistry {

    private val definitions = ArrayList<BeanDefinition<*>>()
    private val singles = HashMap<BeanDefinition<*>, Any>()
    // Definitions being created right now, outermost first (to report cycles and missing dependencies).
    private val creating = ArrayList<BeanDefinition<*>>()

    @Synchronized
    fun register(definition: BeanDefinition<*>) {
        // Koin 1.0 lets a definition declared with override = true replace its twin. No such flag
        // exists here, so a repeated type and name always throws.
        val twin = definitions.firstOrNull { it.clazz == definition.clazz && it.name == definition.name }
        if (twin != null) {
            throw BeanOverrideException("$definition is declared twice")
        }
        definitions += definition
    }

    @Suppress("UNCHECKED_CAST")
    @Synchronized
    fun <T> resolve(request: InstanceRequest): T {
        val definition = find(request)
        return instanceOf(definition, request.parameters) as T
    }

    private fun find(request: InstanceRequest): BeanDefinition<*> {
        val ofType = definitions.filter { it.isKindOf(request.clazz) }
        val found = if (request.name.isNotEmpty()) {
            ofType.filter { it.name == request.name }
        } else {
            ofType.filter { it.name.isEmpty() }.ifEmpty { ofType }
        }
        val what = "'${request.clazz.java.name}'" + if (request.name.isNotEmpty()) " named '${request.name}'" else ""
        return when (found.size) {
            1 -> found[0]
            0 -> throw NoBeanDefFoundException("No definition found for $what${path()}")
            else -> throw DependencyResolutionException("Several definitions found for $what: $found${path()}")
        }
    }

    private fun instanceOf(definition: BeanDefinition<*>, parameters: ParameterDefinition): Any {
        singles[definition]?.let { return it }
        if (definition in creating) {
            throw DependencyResolutionException("Cyclic dependency: " +
                    (creating.dropWhile { it != definition } + definition).joinToString(" -> "))
        }
        creating += definition
        try {
            val instance = definition.definition(parameters())
            if (definition.kind == BeanDefinition.Kind.SINGLE) {
                singles[definition] = instance
            }
            return instance
        } finally {
            creating.removeAt(creating.lastIndex)
        }
    }

    private fun path(): String =
            if (creating.isEmpty()) "" else " (while creating ${creating.joinToString(" -> ")})"
}
