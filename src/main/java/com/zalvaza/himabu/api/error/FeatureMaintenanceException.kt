package com.zalvaza.himabu.api.error

import java.io.IOException

/**
 * Thrown by FeatureMaintenanceInterceptor when a request targets a feature under maintenance,
 * before anything is sent. An IOException, because OkHttp interceptors may only throw those to
 * fail a call; ServerError tests for it before IOException, so it maps to FeatureMaintenance.
 */
class FeatureMaintenanceException : IOException()
