package thread

/**
 * Thread starter.
 * This class has a method to start thread in Kotlin way.
 */
object ThreadStarter {
  /**
   * Create an instance of [anonymous Thread object][Thread]
   * which executes [block] and returns the [Thread] object.
   * @param start flag to start thread
   * @param daemon flag to set daemon
   * @param priority priority of the thread
   * @param name name of the thread
   * @param contextClassLoader context class loader for the thread
   * @param block the block to run in the thread
   * @return start / not start [thread] instance
   */
  @JvmStatic
  fun startThread(start: Boolean = true,
                  daemon: Boolean = false,
                  contextClassLoader: ClassLoader? = null,
                  name: String? = null,
                  priority: Int = -1,
                  block: () -> Unit): Thread =
    object : Thread() {
      override fun run() =
        block()
    }.apply {
      if (daemon) isDaemon = true
      // Priority is applied only when positive, so the default -1 keeps the priority inherited
      // from the creating thread.
      if (priority > 0) this.priority = priority
      if (name != null) this.name = name
      if (contextClassLoader != null) this.contextClassLoader = contextClassLoader
      // Start comes last because Thread.setDaemon throws IllegalThreadStateException once the
      // thread has started.
      if (start) start()
    }
}
