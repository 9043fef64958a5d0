package com.zalvaza.himabu

import org.koin.android.ext.koin.androidContext
import com.zalvaza.himabu.ModuleDefinition

/**
 * A factory, so every injection reads resources from the Android context again.
 */
val ResourcesModuleDefinition: ModuleDefinition.() -> Unit = {
    factory { androidContext().resources }
}
