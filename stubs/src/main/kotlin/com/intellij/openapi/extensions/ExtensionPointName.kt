// Stand-in for the host platform's extension points, read from every META-INF/plugin.xml on the class path.
package com.intellij.openapi.extensions

import com.intellij.util.createDocumentBuilder
import org.w3c.dom.Element

class ExtensionPointName<T : Any>(val name: String) {
  /** One instance per `<extensions defaultExtensionNs="NS"><T implementation=…/>` whose `NS.T` is [name], in file order. */
  @Suppress("UNCHECKED_CAST")
  val extensionList: List<T>
    get() = synchronized(cache) { cache.getOrPut(name) { load(name) } } as List<T>

  companion object {
    private val cache = HashMap<String, List<Any>>()

    @JvmStatic
    fun <T : Any> create(name: String) = ExtensionPointName<T>(name)

    private fun load(name: String): List<Any> {
      val loader = ExtensionPointName::class.java.classLoader
      // Extensions keep file order here and any order attribute is ignored, unlike the platform,
      // which sorts them by order such as first or last.
      return loader.getResources("META-INF/plugin.xml").toList().flatMap { url ->
        val doc = url.openStream().use { createDocumentBuilder().parse(it) }
        val blocks = doc.getElementsByTagName("extensions")
        (0 until blocks.length).map { blocks.item(it) as Element }.flatMap { block ->
          val ns = block.getAttribute("defaultExtensionNs")
          val tags = block.childNodes
          (0 until tags.length).mapNotNull { tags.item(it) as? Element }
            .filter { (if (ns.isEmpty()) it.tagName else "$ns.${it.tagName}") == name }
            .map { tag -> instantiate(loader.loadClass(tag.getAttribute("implementation").ifEmpty { tag.getAttribute("implementationClass") })) }
        }
      }
    }

    private fun instantiate(cls: Class<*>): Any =
      runCatching { cls.getField("INSTANCE").get(null) }.getOrNull() ?: cls.getDeclaredConstructor().newInstance()
  }
}
