/*
 * Builds an IdCardCheckClient from the debug flag and remote-config app name in HimabuConfig, the
 * device's Android ID and the advertising ID.
 */
package com.zalvaza.himabu

import android.content.Context
import app.idcard.check.IdCardCheckClient
import app.qr.util.AdvertisingIdProvider
import org.koin.core.parameter.ParameterList
import org.koin.dsl.context.ModuleDefinition

class SettingsFactory(private val scope: ModuleDefinition) : (ParameterList) -> IdCardCheckClient {
    override fun invoke(parametersHolder: ParameterList): IdCardCheckClient {

        val isDebug = scope.get<HimabuConfig>().isDebug
        val appName = scope.get<HimabuConfig>().remoteConfigAppName
        // The Android ID is passed as the client's hash prefix argument.
        val hashPrefix = scope.get<DeviceInfo>().androidId
        // The advertising ID is obtained during invocation, before the client is constructed.
        val adid = AdvertisingIdProvider.fetchAdvertisingId(scope.get<Context>())

        return IdCardCheckClient(isDebug, appName, hashPrefix, adid)
    }
}
