package com.zalvaza.himabu

import com.zalvaza.himabu.video.EditorState
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class VideoFactory(private val scope: Scope): (ParametersHolder) -> EditorState {
    override fun invoke(parametersHolder: ParametersHolder): EditorState {
        // The dependency's type is inferred from EditorState's constructor parameter.
        return EditorState(scope.get())
    }
}
