package com.zalvaza.himabu

import android.content.Context
import app.idcard.check.IdCardCheckClient
import app.qr.util.AdvertisingIdProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class SettingsFactory(private val scope: Scope) : (ParametersHolder) -> IdCardCheckClient {
    override fun invoke(parametersHolder: ParametersHolder): IdCardCheckClient {

        val isDebug = scope.get<HimabuConfig>().isDebug
        val appName = scope.get<HimabuConfig>().remoteConfigAppName
        // The Android ID from DeviceInfo becomes the client's hash prefix.
        val hashPrefix = scope.get<DeviceInfo>().androidId
        // The advertising ID is fetched again on every invocation, using the scope's Context.
        val adid = AdvertisingIdProvider.fetchAdvertisingId(scope.get<Context>())

        return IdCardCheckClient(isDebug, appName, hashPrefix, adid)
    }
}
