package com.zalvaza.himabu

import android.content.res.Resources
import com.zalvaza.himabu.util.SoundPlayer
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Builds a SoundPlayer from the scope's Resources and AppPreferences; the passed parameters are
 * ignored.
 */
class ResourcesHelperFactory(private val scope: Scope): (ParametersHolder) -> SoundPlayer {
    override fun invoke(parametersHolder: ParametersHolder): SoundPlayer {
        val resources = scope.get<Resources>()
        val prefs = scope.get<AppPreferences>()

        return SoundPlayer(resources, prefs)
    }
}
