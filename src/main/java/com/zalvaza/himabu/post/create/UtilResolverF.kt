/*
 * Defers getting the FeatureGate from Koin until called, keeping the component, name, scope and
 * parameters to build the request then.
 */
package com.zalvaza.himabu.post.create

import android.content.ComponentCallbacks
import com.zalvaza.himabu.util.FeatureGate
import org.koin.android.ext.android.getKoin
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterDefinition
import org.koin.core.scope.Scope

class UtilResolverF(
  private val callbacks: ComponentCallbacks,
  private val name: String,
  private val qualifier: Scope,
  private val parameters: ParameterDefinition
) : Function0<FeatureGate> {
  /**
   * No result is kept between calls; each invocation builds a new InstanceRequest and asks the
   * instance registry again.
   */
  override fun invoke(): FeatureGate = callbacks.getKoin().instanceRegistry
      .resolve(InstanceRequest(name, FeatureGate::class, qualifier, parameters))
}
