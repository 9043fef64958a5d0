/*
 * Produces a ThemeModeController whose only dependency is the app preferences taken from the
 * module scope; invocation parameters are unused.
 */
package com.zalvaza.himabu

import com.zalvaza.himabu.base.ThemeModeController
import org.koin.core.parameter.ParameterList
import org.koin.dsl.context.ModuleDefinition

class RepositoryFactory(private val scope: ModuleDefinition) : (ParameterList) -> ThemeModeController {
    override fun invoke(parametersHolder: ParameterList): ThemeModeController {
        val prefs = scope.get<AppPreferences>()
        return ThemeModeController(prefs)
    }
}
