/*
 * Stateless RxJava Action; calling run has no effect and never throws.
 */
package com.zalvaza.himabu.chat.activity

import io.reactivex.functions.Action

/**
 * 空操作动作 2：啥也不干。
 */
internal object NoOpActionTwo : Action {
    override fun run() {
    }
}
