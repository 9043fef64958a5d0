// Stand-in for Koin 1.0.x org.koin.dsl.context.ModuleDefinition: the receiver of `module { }`, where
// single/factory declare definitions and get resolves from the started container.
package org.koin.dsl.context

import org.koin.core.KoinContext
import org.koin.core.parameter.ParameterDefinition
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.definition.BeanDefinition
import org.koin.dsl.definition.Definition

class ModuleDefinition internal constructor(val koinContext: KoinContext) {

    internal val definitions = ArrayList<BeanDefinition<*>>()

    /** Created on first request, then the same instance for every request. */
    inline fun <reified T : Any> single(name: String = "", noinline definition: Definition<T>): BeanDefinition<T> =
            declare(BeanDefinition(name, T::class, BeanDefinition.Kind.SINGLE, definition))

    /** Created anew on every request, with that request's parameters. */
    inline fun <reified T : Any> factory(name: String = "", noinline definition: Definition<T>): BeanDefinition<T> =
            declare(BeanDefinition(name, T::class, BeanDefinition.Kind.FACTORY, definition))

    inline fun <reified T : Any> get(
        name: String = "",
        noinline parameters: ParameterDefinition = emptyParameterDefinition()
    ): T = koinContext.get(name, null, parameters)

    @PublishedApi
    internal fun <T : Any> declare(definition: BeanDefinition<T>): BeanDefinition<T> {
        definitions += definition
        return definition
    }
}
