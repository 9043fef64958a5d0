package com.zalvaza.himabu.chat.activity

import android.content.ComponentCallbacks

import com.zalvaza.himabu.util.SoundPlayer

import org.koin.android.ext.android.getKoin
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterDefinition
import org.koin.core.scope.Scope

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
    private val qualifier: Scope?,
    private val parameters: ParameterDefinition
) : () -> SoundPlayer {
    /**
     * Resolves on every call with the stored name, qualifier and parameters; no result is held by
     * this class.
     */
    override fun invoke(): SoundPlayer =
        callbacks.getKoin().instanceRegistry.resolve(InstanceRequest(name, SoundPlayer::class, qualifier, parameters))
}
