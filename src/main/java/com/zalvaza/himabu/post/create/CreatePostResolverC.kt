package com.zalvaza.himabu.post.create

import android.content.ComponentCallbacks
import com.zalvaza.himabu.FileManager

/**
 * Produces a FileManager on every invoke; no result is kept, so each call repeats the lookup.
 */
class CreatePostResolverC(
  private val callbacks: ComponentCallbacks,
  private val name: String,
  private val qualifier: o.a.b.h.b,
  private val parameters: (() -> Any?)?
) : Function0<FileManager> {
  override fun invoke(): FileManager = o.a.a.a.a.a.a(callbacks).a()
      .a(o.a.b.d.d_2(name, FileManager::class, qualifier, parameters))
}
