// Stand-in for Koin 1.0.x org.koin.android.ext.android: startKoin and getKoin/inject/get on Android
// components (Application, Activity, Fragment, Service are all ComponentCallbacks).
package org.koin.android.ext.android

import android.app.Application
import android.content.ComponentCallbacks
import android.content.Context
import org.koin.core.KoinContext
import org.koin.core.instance.InstanceRegistry
import org.koin.core.parameter.ParameterDefinition
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition
import org.koin.dsl.definition.BeanDefinition
import org.koin.dsl.module.Module
import org.koin.standalone.StandAloneContext

/**
 * Builds a new container from [modules], with [application] resolvable as Application and Context,
 * and makes it the one every getKoin() returns (a container started before is dropped).
 */
fun ComponentCallbacks.startKoin(application: Application, modules: List<Module>): KoinContext {
    val registry = InstanceRegistry()
    val context = KoinContext(registry)
    registry.register(BeanDefinition("", Application::class, BeanDefinition.Kind.SINGLE) { application }
            .bind(Context::class))
    for (module in modules) {
        ModuleDefinition(context).apply(module.definition).definitions.forEach { registry.register(it) }
    }
    StandAloneContext.start(context)
    return context
}

fun ComponentCallbacks.getKoin(): KoinContext = StandAloneContext.koinContext

/** Resolved on first read of the property, then kept. */
inline fun <reified T : Any> ComponentCallbacks.inject(
    name: String = "",
    noinline parameters: ParameterDefinition = emptyParameterDefinition()
): Lazy<T> = lazy { get<T>(name, parameters) }

inline fun <reified T : Any> ComponentCallbacks.get(
    name: String = "",
    noinline parameters: ParameterDefinition = emptyParameterDefinition()
): T = getKoin().get(name, null, parameters)
