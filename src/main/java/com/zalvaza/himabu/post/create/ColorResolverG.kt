package com.zalvaza.himabu.post.create

import android.content.ComponentCallbacks
import com.zalvaza.himabu.navigation.TooltipHelper

/**
 * Produces a TooltipHelper on every invoke; no result is kept, so each call repeats the lookup.
 */
class ColorResolverG(
  private val callbacks: ComponentCallbacks,
  private val name: String,
  private val qualifier: o.a.b.h.b,
  private val parameters: (() -> Any?)?
) : Function0<TooltipHelper> {
  override fun invoke(): TooltipHelper = o.a.a.a.a.a.a(callbacks).a()
      .a(o.a.b.d.d_2(name, TooltipHelper::class, qualifier, parameters))
}
