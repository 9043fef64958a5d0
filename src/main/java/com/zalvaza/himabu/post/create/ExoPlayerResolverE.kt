/*
 * Lazily obtains an ExoPlayer DataSource.Factory from Koin, using the fully qualified type both as
 * the Function0 result and as the class in the request.
 */
package com.zalvaza.himabu.post.create

import android.content.ComponentCallbacks
import org.koin.android.ext.android.getKoin
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterDefinition
import org.koin.core.scope.Scope

class ExoPlayerResolverE(
  private val callbacks: ComponentCallbacks,
  private val name: String,
  private val qualifier: Scope,
  private val parameters: ParameterDefinition
) : Function0<com.google.android.exoplayer2.upstream.DataSource.Factory> {
  /**
   * Every invocation issues its own InstanceRequest with the stored name, scope and parameters;
   * nothing is memoized here, so keep the returned factory if one shared instance is needed.
   */
  override fun invoke(): com.google.android.exoplayer2.upstream.DataSource.Factory = callbacks.getKoin().instanceRegistry
      .resolve(InstanceRequest(name, com.google.android.exoplayer2.upstream.DataSource.Factory::class, qualifier, parameters))
}
