/*
 * Supplies Koin with a function that builds an update checker from the app preferences and device
 * info singletons.
 */
package com.zalvaza.himabu

import com.zalvaza.himabu.main.UpdateChecker
import org.koin.core.parameter.ParameterList
import org.koin.dsl.context.ModuleDefinition

internal class MainViewModelFactory(private val scope: ModuleDefinition) : (ParameterList) -> UpdateChecker {
    /**
     * Call parameters are unused.
     */
    override fun invoke(it: ParameterList): UpdateChecker = UpdateChecker(
        scope.get<AppPreferences>(),
        scope.get<DeviceInfo>())
}
