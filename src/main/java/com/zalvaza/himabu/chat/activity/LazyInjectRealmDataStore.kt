/*
 * Wraps a Koin lookup for RealmDataStore in a Kotlin function type, storing the component, name,
 * scope and parameter definition so resolution waits for invoke.
 */
package com.zalvaza.himabu.chat.activity

import android.content.ComponentCallbacks

import com.zalvaza.himabu.cache.RealmDataStore

import org.koin.android.ext.android.getKoin
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterDefinition
import org.koin.core.scope.Scope

/**
 * 惰性注入器：从依赖注入容器获取 RealmDataStore 实例。
 *
 * @param callbacks 源组件（用于获取容器）
 * @param name 实例名称
 * @param qualifier 限定符
 * @param parameters 参数回调
 */
class LazyInjectRealmDataStore(
    private val callbacks: ComponentCallbacks,
    private val name: String,
    private val qualifier: Scope?,
    private val parameters: ParameterDefinition
) : () -> RealmDataStore {
    /**
     * Each call asks the component's Koin registry again with a new InstanceRequest; the class
     * keeps no reference to the returned store.
     */
    override fun invoke(): RealmDataStore =
        callbacks.getKoin().instanceRegistry.resolve(InstanceRequest(name, RealmDataStore::class, qualifier, parameters))
}
