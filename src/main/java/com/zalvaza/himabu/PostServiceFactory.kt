/*
 * Builds a PostManager from the post creator, preferences, sound player, analytics manager and
 * HimabuConfig, all resolved from the module scope; injection parameters are ignored.
 */
package com.zalvaza.himabu

import com.zalvaza.himabu.analytic.AnalyticsManager
import com.zalvaza.himabu.interactor.PostCreator
import com.zalvaza.himabu.post.PostManager
import com.zalvaza.himabu.util.SoundPlayer
import org.koin.core.parameter.ParameterList
import org.koin.dsl.context.ModuleDefinition

class PostServiceFactory(private val scope: ModuleDefinition): (ParameterList) -> PostManager {
    override fun invoke(parametersHolder: ParameterList): PostManager {
        val postCreator = scope.get<PostCreator>()
        val config = scope.get<AppPreferences>()
        val soundPlayer = scope.get<SoundPlayer>()
        val analyticsManager = scope.get<AnalyticsManager>()
        val himabuConfig = scope.get<HimabuConfig>()

        // The argument order must match PostManager's constructor, and the AppPreferences goes
        // into the slot held by config.
        return PostManager(postCreator, config, soundPlayer, analyticsManager, himabuConfig)
    }
}
