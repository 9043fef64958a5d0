/*
 * Creates an EditorState whose single constructor dependency is resolved from the module scope by
 * type inference.
 */
package com.zalvaza.himabu

import com.zalvaza.himabu.video.EditorState
import org.koin.core.parameter.ParameterList
import org.koin.dsl.context.ModuleDefinition

class VideoFactory(private val scope: ModuleDefinition): (ParameterList) -> EditorState {
    override fun invoke(parametersHolder: ParameterList): EditorState {
        return EditorState(scope.get())
    }
}
