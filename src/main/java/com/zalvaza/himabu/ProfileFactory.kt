package com.zalvaza.himabu

import com.zalvaza.himabu.interactor.AccountRepository
import com.zalvaza.himabu.share.ShareController
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Builds a ShareController from config, preferences, FileManager and the account repository, all
 * resolved from the scope.
 */
class ProfileFactory(private val scope: Scope) : (ParametersHolder) -> ShareController {
    override fun invoke(parametersHolder: ParametersHolder): ShareController {
        val config = scope.get<HimabuConfig>()
        val prefs = scope.get<AppPreferences>()
        val fileManager = scope.get<FileManager>()
        val userInteractor = scope.get<AccountRepository>()

        return ShareController(config, prefs, fileManager, userInteractor)
    }
}
