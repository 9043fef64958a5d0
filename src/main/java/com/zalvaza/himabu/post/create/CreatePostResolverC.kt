/*
 * Supplies a FileManager on demand by resolving it through the Koin container that the given
 * component reaches via getKoin.
 */
package com.zalvaza.himabu.post.create

import android.content.ComponentCallbacks
import com.zalvaza.himabu.FileManager
import org.koin.android.ext.android.getKoin
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterDefinition
import org.koin.core.scope.Scope

class CreatePostResolverC(
  private val callbacks: ComponentCallbacks,
  private val name: String,
  private val qualifier: Scope,
  private val parameters: ParameterDefinition
) : Function0<FileManager> {
  /**
   * The name, scope and parameters captured at construction are passed unchanged to each request;
   * nothing is stored between calls, so each call resolves again.
   */
  override fun invoke(): FileManager = callbacks.getKoin().instanceRegistry
      .resolve(InstanceRequest(name, FileManager::class, qualifier, parameters))
}
