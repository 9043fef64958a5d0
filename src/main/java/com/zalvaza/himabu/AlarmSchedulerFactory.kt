/*
 * Supplies Koin with a function that builds an alarm manager from the shared preferences and
 * account singletons.
 */
package com.zalvaza.himabu

import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.alarm.NNAlarmManager
import org.koin.core.parameter.ParameterList
import org.koin.dsl.context.ModuleDefinition

internal class AlarmSchedulerFactory(private val scope: ModuleDefinition) : (ParameterList) -> NNAlarmManager {
    /**
     * The parameter list is ignored, and both dependencies come from the module scope.
     */
    override fun invoke(it: ParameterList): NNAlarmManager = NNAlarmManager(scope.get<AppPreferences>(), scope.get<AccountManager>())
}
