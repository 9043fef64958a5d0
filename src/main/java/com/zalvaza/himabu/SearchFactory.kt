/*
 * Builds a SearchProfileStore from preferences, the account manager, the region list and the
 * school type config resolved from the module scope. It needs all four registered before
 * invocation, and the passed parameters are ignored.
 */
package com.zalvaza.himabu

import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.school.RegionList
import com.zalvaza.himabu.school.SchoolTypeConfig
import com.zalvaza.himabu.search.SearchProfileStore
import org.koin.core.parameter.ParameterList
import org.koin.dsl.context.ModuleDefinition

class SearchFactory(private val scope: ModuleDefinition) : (ParameterList) -> SearchProfileStore {
    override fun invoke(parametersHolder: ParameterList): SearchProfileStore {
        val prefs = scope.get<AppPreferences>()
        val accountManager = scope.get<AccountManager>()
        val regionList = scope.get<RegionList>()
        val schoolTypeConfig = scope.get<SchoolTypeConfig>()

        return SearchProfileStore(prefs, accountManager, regionList, schoolTypeConfig)
    }
}
