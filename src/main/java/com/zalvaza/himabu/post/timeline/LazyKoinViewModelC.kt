package com.zalvaza.himabu.post.timeline

import android.content.ComponentCallbacks
import com.zalvaza.himabu.navigation.TooltipHelper

/**
 * クラス作成時に初期化されない遅延デリゲートクラス
 */
class LazyKoinViewModelC(
    private val callbacks:ComponentCallbacks,
    private val name: String,
    private val qualifier: o.a.b.h.b?,
    private val parameters: (() -> Any?)?) : () -> Any {

    /** 関数本体 属性に委譲した際に、呼び出される関数 */
    override fun invoke(): Any {
        // Lookup happens on each invoke, not at construction, keyed by name, qualifier, parameters
        // and TooltipHelper.
        return o.a.a.a.a.a.a(callbacks).a().a(o.a.b.d.d_2(name, TooltipHelper::class, qualifier, parameters))
    }
}
