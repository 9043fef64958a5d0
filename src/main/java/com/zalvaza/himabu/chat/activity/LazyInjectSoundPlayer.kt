package com.zalvaza.himabu.chat.activity

import android.content.ComponentCallbacks

import com.zalvaza.himabu.util.SoundPlayer

import o.a.b.d.d_2
import o.a.b.h.b

/**
 * 惰性注入器：从依赖注入容器获取 SoundPlayer 实例。
 *
 * @param callbacks 源组件（用于获取容器）
 * @param name 实例名称
 * @param qualifier 限定符
 * @param parameters 参数回调
 */
class LazyInjectSoundPlayer(
    private val callbacks: ComponentCallbacks,
    private val name: String,
    private val qualifier: b?,
    private val parameters: () -> Any?
) : () -> SoundPlayer {
    /**
     * Resolves on every call with the stored name, qualifier and parameters; no result is held by
     * this class.
     */
    override fun invoke(): SoundPlayer =
        o.a.a.a.a.a.a(callbacks).a().a(d_2(name, SoundPlayer::class, qualifier, parameters))
}
