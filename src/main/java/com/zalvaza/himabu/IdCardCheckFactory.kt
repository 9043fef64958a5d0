/*
 * Assembles an IdCardCheckManager from preferences, the account manager and the account
 * repository, each looked up in the module scope when the factory is invoked; the passed
 * parameters are not used.
 */
package com.zalvaza.himabu

import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.idcardcheck.IdCardCheckManager
import com.zalvaza.himabu.interactor.AccountRepository
import org.koin.core.parameter.ParameterList
import org.koin.dsl.context.ModuleDefinition

class IdCardCheckFactory(private val scope: ModuleDefinition): (ParameterList) -> IdCardCheckManager {
    override fun invoke(parametersHolder: ParameterList): IdCardCheckManager {
        val prefs = scope.get<AppPreferences>()
        val accountManager = scope.get<AccountManager>()
        val userInteractor = scope.get<AccountRepository>()

        return IdCardCheckManager(prefs, accountManager, userInteractor)
    }
}
