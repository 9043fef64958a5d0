package com.zalvaza.himabu.chat.activity

import g.d.g0.a

/**
 * 空操作动作 2：啥也不干。
 */
internal object NoOpActionTwo : a {
    /**
     * Runs nothing and throws nothing, so any number of calls has no effect.
     */
    override fun run() {
    }
}
