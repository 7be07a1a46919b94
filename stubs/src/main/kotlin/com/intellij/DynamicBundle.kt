// Stand-in for the host platform's message bundles.
package com.intellij

import java.text.MessageFormat
import java.util.ResourceBundle

/** Messages of the resource bundle [pathToBundle] (e.g. `messages.XBundle`), looked up with the subclass's class loader. */
open class DynamicBundle(private val pathToBundle: String) {
  private val bundle by lazy { ResourceBundle.getBundle(pathToBundle, java.util.Locale.ROOT, javaClass.classLoader) }

  open fun getMessage(key: String, vararg params: Any?): String {
    val value = if (bundle.containsKey(key)) bundle.getString(key) else return "!$key!"
    return if (params.isEmpty()) value else MessageFormat(value).format(params)
  }
}
