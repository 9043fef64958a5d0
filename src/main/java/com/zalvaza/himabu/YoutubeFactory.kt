/*
 * Creates a YoutubeRepository from the Android Context, the external API client and HimabuConfig,
 * all looked up in the module scope when invoked; parameters are ignored.
 */
package com.zalvaza.himabu

import android.content.Context
import com.zalvaza.himabu.api.ExternalApi
import com.zalvaza.himabu.youtube.YoutubeRepository
import org.koin.core.parameter.ParameterList
import org.koin.dsl.context.ModuleDefinition

class YoutubeFactory(private val scope: ModuleDefinition) : (ParameterList) -> YoutubeRepository {
    override fun invoke(parametersHolder: ParameterList): YoutubeRepository {
        val context = scope.get<Context>()
        val api = scope.get<ExternalApi>()
        val himabuConfig = scope.get<HimabuConfig>()

        return YoutubeRepository(context, api, himabuConfig)
    }
}
