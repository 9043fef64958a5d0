/*
 * Error consumer that discards every throwable from the screenshot notification.
 */
package com.zalvaza.himabu.media

import io.reactivex.functions.Consumer

object SendErrorIgnorer : Consumer<Throwable> {
    override fun accept(t: Throwable) {}
}
