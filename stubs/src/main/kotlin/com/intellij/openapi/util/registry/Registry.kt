// Stand-in for the host platform's registry: each key is a system property.
package com.intellij.openapi.util.registry

object Registry {
  /** True when the system property [key] is "true"; false when unset. */
  @JvmStatic
  fun `is`(key: String): Boolean = System.getProperty(key).toBoolean()
}
