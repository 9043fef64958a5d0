/*
 * Creates a ShareController from HimabuConfig, preferences, the file manager and the account
 * repository, each resolved from the module scope at invocation; parameters are unused.
 */
package com.zalvaza.himabu

import com.zalvaza.himabu.interactor.AccountRepository
import com.zalvaza.himabu.share.ShareController
import org.koin.core.parameter.ParameterList
import org.koin.dsl.context.ModuleDefinition

class ProfileFactory(private val scope: ModuleDefinition) : (ParameterList) -> ShareController {
    override fun invoke(parametersHolder: ParameterList): ShareController {
        val config = scope.get<HimabuConfig>()
        val prefs = scope.get<AppPreferences>()
        val fileManager = scope.get<FileManager>()
        val userInteractor = scope.get<AccountRepository>()

        return ShareController(config, prefs, fileManager, userInteractor)
    }
}
