/*
 * Holds a global log tag and verbosity level; the other helpers log only when level reaches their
 * threshold, so the default of 0 disables them.
 */
package app.qr.util

object LogConfig {

    var tag: String = ""
    var level: Int = 0

    /**
     * The hash is written in hex, giving a tag such as "NetworkUtils@1a2b3c".
     */
    fun tagFor(obj: Any): String {
        return "${obj.javaClass.simpleName}@${obj.hashCode().toString(16)}"
    }

}
