package com.zalvaza.himabu.post.timeline

import android.content.ComponentCallbacks
import com.zalvaza.himabu.post.PostManager

/**
 * クラス作成時に初期化されない遅延デリゲートクラス
 */
class LazyKoinViewModelD(
    private val callbacks:ComponentCallbacks,
    private val name: String,
    private val qualifier: o.a.b.h.b?,
    private val parameters: (() -> Any?)?) : () -> Any {

    /** 関数本体 属性に委譲した際に、呼び出される関数 */
    override fun invoke(): Any {
        // Deferred until invoke; name, qualifier and parameters are passed unchanged alongside the
        // PostManager class.
        return o.a.a.a.a.a.a(callbacks).a().a(o.a.b.d.d_2(name, PostManager::class, qualifier, parameters))
    }
}
