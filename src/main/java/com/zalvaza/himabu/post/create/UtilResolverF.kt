package com.zalvaza.himabu.post.create

import android.content.ComponentCallbacks
import com.zalvaza.himabu.util.FeatureGate

/**
 * Produces a FeatureGate on every invoke; no result is kept, so each call repeats the lookup.
 */
class UtilResolverF(
  private val callbacks: ComponentCallbacks,
  private val name: String,
  private val qualifier: o.a.b.h.b,
  private val parameters: (() -> Any?)?
) : Function0<FeatureGate> {
  override fun invoke(): FeatureGate = o.a.a.a.a.a.a(callbacks).a()
      .a(o.a.b.d.d_2(name, FeatureGate::class, qualifier, parameters))
}
