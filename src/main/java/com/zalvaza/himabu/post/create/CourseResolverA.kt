package com.zalvaza.himabu.post.create

import android.content.ComponentCallbacks
import com.zalvaza.himabu.DeviceInfo

/**
 * Produces a DeviceInfo on every invoke; nothing is cached, so each call repeats the lookup.
 */
class CourseResolverA(
  private val callbacks: ComponentCallbacks,
  private val name: String,
  private val qualifier: o.a.b.h.b,
  private val parameters: (() -> Any?)?
) : Function0<DeviceInfo> {
  override fun invoke(): DeviceInfo = o.a.a.a.a.a.a(callbacks).a()
      .a(o.a.b.d.d_2(name, DeviceInfo::class, qualifier, parameters))
}
