/*
 * Defers fetching DeviceInfo from Koin until invoke, holding the component, lookup name, scope and
 * parameters needed to build the request.
 */
package com.zalvaza.himabu.post.create

import android.content.ComponentCallbacks
import com.zalvaza.himabu.DeviceInfo
import org.koin.android.ext.android.getKoin
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterDefinition
import org.koin.core.scope.Scope

class CourseResolverA(
  private val callbacks: ComponentCallbacks,
  private val name: String,
  private val qualifier: Scope,
  private val parameters: ParameterDefinition
) : Function0<DeviceInfo> {
  /**
   * Builds a new InstanceRequest on every invocation, so repeated calls repeat the lookup instead
   * of reusing an earlier result.
   */
  override fun invoke(): DeviceInfo = callbacks.getKoin().instanceRegistry
      .resolve(InstanceRequest(name, DeviceInfo::class, qualifier, parameters))
}
