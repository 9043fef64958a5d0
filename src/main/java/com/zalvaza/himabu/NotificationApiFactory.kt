/*
 * Chooses which ActivityPager implementation serves the activity feed, depending on the configured
 * server type, and hands each one the caller's followed-schools-only flag.
 */
package com.zalvaza.himabu

import com.zalvaza.himabu.notification.activity.ActivityPager
import com.zalvaza.himabu.notification.activity.CassandraActivitySource
import com.zalvaza.himabu.notification.activity.UserActivityPager
import org.koin.core.parameter.ParameterList
import org.koin.dsl.context.ModuleDefinition

class NotificationApiFactory(private val scope: ModuleDefinition) : (ParameterList) -> ActivityPager {
    override fun invoke(parametersHolder: ParameterList): ActivityPager {

        // The caller must pass this Boolean as the first injection parameter.
        val followedSchoolOnly = parametersHolder.component1<Boolean>()

        // The Thai server is backed by HimabuApi, all others by CassandraApi
        return when {
            // The server type is read again on every invocation; any value other than THAI falls
            // through to the else branch.
            scope.get<HimabuConfig>().serverType == HimabuConfig.ServerType.THAI -> {
                UserActivityPager(scope.get(), followedSchoolOnly)
            }
            else -> {
                // The untyped scope.get() takes its type from the constructor's first parameter.
                CassandraActivitySource(scope.get(), followedSchoolOnly)
            }
        }
    }
}
