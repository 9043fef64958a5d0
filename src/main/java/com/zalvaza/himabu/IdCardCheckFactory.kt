package com.zalvaza.himabu

import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.idcardcheck.IdCardCheckManager
import com.zalvaza.himabu.interactor.AccountRepository
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Builds an IdCardCheckManager from preferences, the account manager and the account repository;
 * parameters are unused.
 */
class IdCardCheckFactory(private val scope: Scope): (ParametersHolder) -> IdCardCheckManager {
    override fun invoke(parametersHolder: ParametersHolder): IdCardCheckManager {
        val prefs = scope.get<AppPreferences>()
        val accountManager = scope.get<AccountManager>()
        val userInteractor = scope.get<AccountRepository>()

        return IdCardCheckManager(prefs, accountManager, userInteractor)
    }
}
