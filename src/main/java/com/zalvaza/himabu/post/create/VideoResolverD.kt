/*
 * Provides the video EditorState through a deferred Koin lookup, so resolution happens on invoke
 * and not when this object is built.
 */
package com.zalvaza.himabu.post.create

import android.content.ComponentCallbacks
import com.zalvaza.himabu.video.EditorState
import org.koin.android.ext.android.getKoin
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterDefinition
import org.koin.core.scope.Scope

class VideoResolverD(
  private val callbacks: ComponentCallbacks,
  private val name: String,
  private val qualifier: Scope,
  private val parameters: ParameterDefinition
) : Function0<EditorState> {
  /**
   * The stored lookup inputs are reused as they are for every call, and each call queries the
   * registry anew without caching.
   */
  override fun invoke(): EditorState = callbacks.getKoin().instanceRegistry
      .resolve(InstanceRequest(name, EditorState::class, qualifier, parameters))
}
