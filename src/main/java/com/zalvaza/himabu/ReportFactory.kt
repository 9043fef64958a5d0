/*
 * Creates a ReportLauncher from HimabuConfig, device info and the account manager, all looked up
 * in the module scope when invoked; the parameter list is ignored.
 */
package com.zalvaza.himabu

import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.report.ReportLauncher
import org.koin.core.parameter.ParameterList
import org.koin.dsl.context.ModuleDefinition

class ReportFactory(private val scope: ModuleDefinition): (ParameterList) -> ReportLauncher {
    override fun invoke(parametersHolder: ParameterList): ReportLauncher {
        val himabuConfig = scope.get<HimabuConfig>()
        val deviceInfo = scope.get<DeviceInfo>()
        val accountManager = scope.get<AccountManager>()

        return ReportLauncher(himabuConfig, deviceInfo, accountManager)
    }
}
