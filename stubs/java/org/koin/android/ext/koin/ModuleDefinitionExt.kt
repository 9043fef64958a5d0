// Stand-in for Koin 1.0.x org.koin.android.ext.koin: androidContext() inside a module definition.
package org.koin.android.ext.koin

import android.content.Context
import org.koin.dsl.context.ModuleDefinition

/** The Application given to startKoin. */
fun ModuleDefinition.androidContext(): Context = get()
