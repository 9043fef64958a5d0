/*
 * Creates a SoundPlayer from Android Resources and app preferences, both looked up in the module
 * scope each time the factory is invoked.
 */
package com.zalvaza.himabu

import android.content.res.Resources
import com.zalvaza.himabu.util.SoundPlayer
import org.koin.core.parameter.ParameterList
import org.koin.dsl.context.ModuleDefinition

class ResourcesHelperFactory(private val scope: ModuleDefinition): (ParameterList) -> SoundPlayer {
    override fun invoke(parametersHolder: ParameterList): SoundPlayer {
        val resources = scope.get<Resources>()
        val prefs = scope.get<AppPreferences>()

        return SoundPlayer(resources, prefs)
    }
}
