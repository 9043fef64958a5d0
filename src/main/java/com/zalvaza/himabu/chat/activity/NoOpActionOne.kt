/*
 * RxJava Action whose run body is empty, producing no side effects.
 */
package com.zalvaza.himabu.chat.activity

import io.reactivex.functions.Action

/**
 * 空操作动作 1：啥也不干。
 */
internal object NoOpActionOne : Action {
    override fun run() {
    }
}
