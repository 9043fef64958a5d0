package com.zalvaza.himabu

import com.zalvaza.himabu.video.FfmpegVideoEditor
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class VideoViewFactory(private val scope: Scope) : (ParametersHolder) -> FfmpegVideoEditor {
    override fun invoke(parametersHolder: ParametersHolder): FfmpegVideoEditor {
        // The editor's constructor dependency is resolved by type inference from scope.get().
        return FfmpegVideoEditor(scope.get())
    }
}
