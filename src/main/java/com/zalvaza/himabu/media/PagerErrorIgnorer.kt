/*
 * Error consumer that discards every throwable from the page-selection stream.
 */
package com.zalvaza.himabu.media

import io.reactivex.functions.Consumer

object PagerErrorIgnorer : Consumer<Throwable> {
    override fun accept(t: Throwable) {}
}
