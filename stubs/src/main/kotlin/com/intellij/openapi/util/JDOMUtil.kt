// Stand-in for the host platform's JDOM helper (over jdom2).
package com.intellij.openapi.util

import org.jdom2.Element
import org.jdom2.input.SAXBuilder
import java.io.StringReader

object JDOMUtil {
  /** The root element of [text]; no external DTD is fetched. */
  @JvmStatic
  fun load(text: String): Element = SAXBuilder().apply {
    expandEntities = false
    setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
  }.build(StringReader(text)).rootElement
}
