/*
 * Action that does nothing, used as a completion callback.
 */
package com.zalvaza.himabu.media

import io.reactivex.functions.Action

object EmptyAction : Action {
    override fun run() {}
}
