/*
 * Exposes the Android context's Resources, which are read again on each injection.
 */
package com.zalvaza.himabu

import org.koin.android.ext.koin.androidContext
import org.koin.dsl.context.ModuleDefinition

val ResourcesModuleDefinition: ModuleDefinition.() -> Unit = {
    factory { androidContext().resources }
}
