package com.zalvaza.himabu.post.create

import android.content.ComponentCallbacks

/**
 * Produces the player component type named below on every invoke; no result is kept, so each call
 * repeats the lookup.
 */
class ExoPlayerResolverE(
  private val callbacks: ComponentCallbacks,
  private val name: String,
  private val qualifier: o.a.b.h.b,
  private val parameters: (() -> Any?)?
) : Function0<com.google.android.exoplayer2.e1.m_2.a> {
  override fun invoke(): com.google.android.exoplayer2.e1.m_2.a = o.a.a.a.a.a.a(callbacks).a()
      .a(o.a.b.d.d_2(name, com.google.android.exoplayer2.e1.m_2.a::class, qualifier, parameters))
}
