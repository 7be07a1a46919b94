// Stand-in for the host platform's logger: warn/error to stderr, info/debug only with -Ddebug.log=true.
package com.intellij.openapi.diagnostic

class Logger(private val category: String) {
  private val verbose get() = System.getProperty("debug.log") == "true"

  fun debug(message: String, t: Throwable? = null) = log(verbose, "DEBUG", message, t)
  /**
   * Info prints only with debug.log=true here; the platform logger records info by default.
   */
  fun info(message: String, t: Throwable? = null) = log(verbose, "INFO", message, t)
  fun info(t: Throwable) = log(verbose, "INFO", t.toString(), null)
  fun warn(message: String) = log(true, "WARN", message, null)
  fun warn(t: Throwable) = log(true, "WARN", t.toString(), null)

  private fun log(on: Boolean, level: String, message: String, t: Throwable?) {
    if (on) System.err.println("$level $category: $message" + (t?.let { " ($it)" } ?: ""))
  }

  companion object {
    @JvmStatic
    fun getInstance(cls: Class<*>) = Logger(cls.name)
  }
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)
