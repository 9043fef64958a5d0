package com.zalvaza.himabu

import org.koin.dsl.module.module

/**
 * apiModule is built from RepositoryModule and settingsModule from StorageModule, so names differ.
 */
val resourcesModule = module(definition = ResourcesModuleDefinition)

val settingsModule = module(definition = StorageModule)

val schoolModule = module(definition = SchoolModuleDefinition)

val utilityModule = module(definition = UtilityModuleDefinition)

val apiModule = module(definition = RepositoryModule)

val analyticsModule = module(definition = AnalyticsModuleDefinition)

val adsModule = module(definition = AdsModuleDefinition)
