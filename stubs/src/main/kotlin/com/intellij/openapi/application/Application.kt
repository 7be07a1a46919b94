// Stand-in for the host platform's application, its services and read actions.
package com.intellij.openapi.application

class Application {
  private val services = HashMap<Class<*>, Any>()

  /** Unit-test mode comes from the system property `idea.is.unit.test`. */
  val isUnitTestMode: Boolean get() = System.getProperty("idea.is.unit.test") == "true"

  @Suppress("UNCHECKED_CAST")
  fun <T : Any> getService(serviceClass: Class<T>): T = synchronized(services) {
    services.getOrPut(serviceClass) { serviceClass.getDeclaredConstructor().newInstance() } as T
  }
}

object ApplicationManager {
  private val application = Application()

  @JvmStatic
  fun getApplication() = application
}

/** Nothing here writes the model concurrently: the block just runs. */
suspend fun <T> readActionUndispatched(action: () -> T): T = action()
