/*
 * An RxJava consumer that accepts each Throwable and ignores it entirely.
 */
package com.zalvaza.himabu.report

import io.reactivex.functions.Consumer

internal object NoOpThrowableConsumer : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {}
}
