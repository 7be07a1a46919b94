// Stand-in for the host platform's XML language: files created with it are parsed as XML.
package com.intellij.lang.xml

import com.intellij.lang.Language

class XMLLanguage private constructor() : Language() {
  companion object {
    @JvmField
    val INSTANCE = XMLLanguage()
  }
}
