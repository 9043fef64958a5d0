/*
 * Registers one AnalyticsManager singleton whose application, config, prefs and account come from
 * the Koin graph.
 */
package com.zalvaza.himabu

import com.zalvaza.himabu.analytic.AnalyticsManager
import org.koin.dsl.context.ModuleDefinition

val AnalyticsModuleDefinition: ModuleDefinition.() -> Unit = {
    single {
        AnalyticsManager(
            application = get(),
            config = get(),
            prefs = get(),
            account = get()
        )
    }
}
