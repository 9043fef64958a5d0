package com.zalvaza.himabu.post.timeline

import android.content.ComponentCallbacks
import com.zalvaza.himabu.HimabuConfig

/**
 * クラス作成時に初期化されない遅延デリゲートクラス
 */
class LazyKoinViewModelA(
    private val callbacks:ComponentCallbacks,
    private val name: String,
    private val qualifier: o.a.b.h.b?,
    private val parameters: (() -> Any?)?) : () -> Any {

    /** 関数本体 属性に委譲した際に、呼び出される関数 */
    override fun invoke(): Any {
        // Runs on every invoke, never at construction; name, qualifier and parameters pass through
        // with the HimabuConfig class.
        return o.a.a.a.a.a.a(callbacks).a().a(o.a.b.d.d_2(name, HimabuConfig::class, qualifier, parameters))
    }
}
