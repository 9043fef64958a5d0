package com.zalvaza.himabu

import com.zalvaza.himabu.base.ThemeModeController
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Creates a ThemeModeController backed only by AppPreferences; the parameters holder is never
 * read.
 */
class RepositoryFactory(private val scope: Scope) : (ParametersHolder) -> ThemeModeController {
    override fun invoke(parametersHolder: ParametersHolder): ThemeModeController {
        val prefs = scope.get<AppPreferences>()
        return ThemeModeController(prefs)
    }
}
