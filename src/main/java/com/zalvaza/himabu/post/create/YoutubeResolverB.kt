package com.zalvaza.himabu.post.create

import android.content.ComponentCallbacks
import com.zalvaza.himabu.youtube.YoutubeRepository

/**
 * Produces a YoutubeRepository on every invoke; no result is kept, so each call repeats the
 * lookup.
 */
class YoutubeResolverB(
  private val callbacks: ComponentCallbacks,
  private val name: String,
  private val qualifier: o.a.b.h.b,
  private val parameters: (() -> Any?)?
) : Function0<YoutubeRepository> {
  override fun invoke(): YoutubeRepository = o.a.a.a.a.a.a(callbacks).a()
      .a(o.a.b.d.d_2(name, YoutubeRepository::class, qualifier, parameters))
}
