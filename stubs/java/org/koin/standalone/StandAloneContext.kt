// Stand-in for Koin 1.0.x org.koin.standalone.StandAloneContext: holds the started container.
package org.koin.standalone

import org.koin.core.KoinContext

object StandAloneContext {

    @Volatile
    private var started: KoinContext? = null

    val koinContext: KoinContext
        get() = started ?: throw IllegalStateException("Koin is not started: call startKoin() first")

    internal fun start(context: KoinContext) {
        started = context
    }

    /** Drops the container and every instance it made (e.g. between tests). */
    fun stopKoin() {
        started = null
    }
}
