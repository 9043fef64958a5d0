// Stand-in for Koin 1.0.x org.koin.dsl.module: module { } and the Module it returns, whose definitions
// are declared when startKoin loads it.
package org.koin.dsl.module

import org.koin.dsl.context.ModuleDefinition

class Module internal constructor(internal val definition: ModuleDefinition.() -> Unit)

fun module(definition: ModuleDefinition.() -> Unit): Module = Module(definition)
