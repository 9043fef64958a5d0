/*
 * Creates an FfmpegVideoEditor whose single constructor dependency is resolved from the module
 * scope by type inference.
 */
package com.zalvaza.himabu

import com.zalvaza.himabu.video.FfmpegVideoEditor
import org.koin.core.parameter.ParameterList
import org.koin.dsl.context.ModuleDefinition

class VideoViewFactory(private val scope: ModuleDefinition) : (ParameterList) -> FfmpegVideoEditor {
    override fun invoke(parametersHolder: ParameterList): FfmpegVideoEditor {
        return FfmpegVideoEditor(scope.get())
    }
}
