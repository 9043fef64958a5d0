/*
 * Defers resolving an AccountRepository from Koin until invoke runs, using the name, qualifier
 * scope and parameters captured at construction.
 */
package com.zalvaza.himabu.post.timeline

import android.content.ComponentCallbacks
import com.zalvaza.himabu.interactor.AccountRepository
import org.koin.android.ext.android.getKoin
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterDefinition
import org.koin.core.scope.Scope

/**
 * クラス作成時に初期化されない遅延デリゲートクラス
 */
class LazyKoinViewModelE(
    private val callbacks:ComponentCallbacks,
    private val name: String,
    private val qualifier: Scope?,
    private val parameters: ParameterDefinition) : () -> Any {

    /** 関数本体 属性に委譲した際に、呼び出される関数 */
    override fun invoke(): Any {
        // A null qualifier is passed unchanged into InstanceRequest, and Koin decides how it is
        // matched; every call resolves again.
        return callbacks.getKoin().instanceRegistry.resolve(InstanceRequest(name, AccountRepository::class, qualifier, parameters))
    }
}
