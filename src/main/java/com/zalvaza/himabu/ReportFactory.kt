package com.zalvaza.himabu

import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.report.ReportLauncher
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Builds a ReportLauncher from config, device info and account manager, resolved on each call;
 * parameters are unused.
 */
class ReportFactory(private val scope: Scope): (ParametersHolder) -> ReportLauncher {
    override fun invoke(parametersHolder: ParametersHolder): ReportLauncher {
        val himabuConfig = scope.get<HimabuConfig>()
        val deviceInfo = scope.get<DeviceInfo>()
        val accountManager = scope.get<AccountManager>()

        return ReportLauncher(himabuConfig, deviceInfo, accountManager)
    }
}
