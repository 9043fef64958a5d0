package com.zalvaza.himabu

import android.content.Context
import com.zalvaza.himabu.api.ExternalApi
import com.zalvaza.himabu.youtube.YoutubeRepository
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Builds a YoutubeRepository; Context, ExternalApi and HimabuConfig are resolved from the scope on
 * every invocation.
 */
class YoutubeFactory(private val scope: Scope) : (ParametersHolder) -> YoutubeRepository {
    override fun invoke(parametersHolder: ParametersHolder): YoutubeRepository {
        val context = scope.get<Context>()
        val api = scope.get<ExternalApi>()
        val himabuConfig = scope.get<HimabuConfig>()

        return YoutubeRepository(context, api, himabuConfig)
    }
}
