package com.zalvaza.himabu.post.create

import android.content.ComponentCallbacks
import com.zalvaza.himabu.video.EditorState

/**
 * Produces an EditorState on every invoke; no result is kept, so each call repeats the lookup.
 */
class VideoResolverD(
  private val callbacks: ComponentCallbacks,
  private val name: String,
  private val qualifier: o.a.b.h.b,
  private val parameters: (() -> Any?)?
) : Function0<EditorState> {
  override fun invoke(): EditorState = o.a.a.a.a.a.a(callbacks).a()
      .a(o.a.b.d.d_2(name, EditorState::class, qualifier, parameters))
}
