// Stand-in for the host platform's general utilities: system properties, URLs, XML documents.
package com.intellij.util

import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory

object SystemProperties {
  @JvmStatic
  fun getBooleanProperty(key: String, defaultValue: Boolean): Boolean =
    System.getProperty(key)?.toBoolean() ?: defaultValue
}

class Url(private val externalForm: String) {
  fun resolve(subPath: String) = Url(externalForm.trimEnd('/') + "/" + subPath.trimStart('/'))
  override fun toString() = externalForm
}

object Urls {
  @JvmStatic
  fun newFromEncoded(url: String) = Url(url)
}

fun createDocumentBuilder(): DocumentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder()
