package com.zalvaza.himabu

import org.koin.dsl.module.module

/**
 * socialModule is RepositoryModule and settingsModule is StorageModule, so names differ; the
 * network singles are api.apiModule.
 */
val resourcesModule = module(definition = ResourcesModuleDefinition)

val settingsModule = StorageModule

val schoolModule = module(definition = SchoolModuleDefinition)

val utilityModule = applicationModule

val socialModule = RepositoryModule

val analyticsModule = module(definition = AnalyticsModuleDefinition)

val adsModule = module(definition = AdsModuleDefinition)
