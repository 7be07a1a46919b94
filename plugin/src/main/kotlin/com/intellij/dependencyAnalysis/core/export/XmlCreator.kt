/*
 * Writes the dependency rows as an XML topic document holding an intro paragraph and a table of
 * name, version and license links. All builders append to one shared DOM Document. The tree is
 * only built when serializeAsDocument calls fillXmlFile, which creates the root and then the table
 * from the inherited data. The document is then serialized with indentation, a declaration and a
 * DOCTYPE system id.
 */
package com.intellij.dependencyAnalysis.core.export

import com.intellij.dependencyAnalysis.core.model.ProjectMetadata
import com.intellij.util.createDocumentBuilder
import java.io.ByteArrayOutputStream
import java.io.Writer
import java.nio.charset.StandardCharsets
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.w3c.dom.Document
import org.w3c.dom.Element

class XmlCreator(projectMetadata: ProjectMetadata, excludedDependencies: Set<String> = setOf()) : ThirdPartyDependencies(projectMetadata, excludedDependencies) {
  override val typeName: String get() = ".xml"
  /**
   * Every element below is created from this one document, so it must be the same instance the
   * root is appended to.
   */
  private val doc: Document = createDocumentBuilder().newDocument()
  private val projectName: String = projectMetadata.name

  private fun fillXmlFile() {
    // Marks the document as standalone before any nodes are added.
    doc.xmlStandalone = true
    val root = createRoot()
    val p = doc.createElement("p")
    p.textContent = "This page lists the third-party software dependencies used in " + projectName
    root.appendChild(p)
    // The table is created only after the root is attached to the document, and it is appended
    // after the paragraph so it appears below it.
    val table = createTable()
    root.appendChild(table)
  }

  private fun createRoot(): Element {
    val root = doc.createElement("topic")
    root.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance")
    root.setAttribute("xsi:noNamespaceSchemaLocation", "https://resources.jetbrains.com/stardust/topic.v2.xsd")
    root.setAttribute("id", "third-party-dependencies")
    root.setAttribute("title", "Third-Party Software used in " + projectName)

    // The root is attached here, so createRoot is the step that makes doc non-empty.
    doc.appendChild(root)
    return root
  }

  private fun createTable(): Element {
    val table = doc.createElement("table")
    // The header row goes first, then one row per entry of data in its existing order; an empty
    // data list still yields a header-only table.
    table.appendChild(fillNameOfColumns())
    for (row in data) {
      table.appendChild(fillTable(row))
    }
    return table
  }

  private fun fillNameOfColumns(): Element {
    val tr = doc.createElement("tr")
    tr.appendChild(htmlTagTD { el -> el.textContent = "Dependency" })
    tr.appendChild(htmlTagTD { el -> el.textContent = "Version" })
    tr.appendChild(htmlTagTD { el -> el.textContent = "Licenses" })
    return tr
  }

  /**
   * Creates an empty cell and lets the caller fill it, either with text or with child links.
   */
  private fun htmlTagTD(transform: (Element) -> Unit): Element {
    val td = doc.createElement("td")
    transform(td)
    return td
  }

  private fun fillTable(elemOfTable: SbomData): Element {
    val tr = doc.createElement("tr")
    tr.appendChild(
      htmlTagTD { td -> td.appendChild(htmlTagA(elemOfTable.homepageUrl, elemOfTable.dependencyName)) }
    )
    tr.appendChild(
      htmlTagTD { td -> td.textContent = elemOfTable.version }
    )
    tr.appendChild(htmlTagTD { td ->
      for (license in elemOfTable.licenses) {
        // A license without a homepage gets an empty href, and several licenses become adjacent
        // links in one cell with no separator.
        td.appendChild(htmlTagA(license.homepageUrl ?: "", license.licenseId))
      }
    })
    return tr
  }

  private fun htmlTagA(hrefValue: String, text: String): Element {
    val elem = doc.createElement("a")
    elem.setAttribute("href", hrefValue)
    elem.textContent = text
    return elem
  }

  override fun serializeAsDocument(writer: Writer) {
    fillXmlFile()
    val transformer = TransformerFactory.newDefaultInstance().newTransformer()
    transformer.setOutputProperty(OutputKeys.INDENT, "yes")
    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no")
    transformer.setOutputProperty(OutputKeys.METHOD, "xml")
    val domImpl = doc.implementation
    // The document type is built only to supply its system id to the transformer, which writes the
    // DOCTYPE using the root element's name.
    val doctype = domImpl.createDocumentType("doctype", "", "https://resources.jetbrains.com/stardust/html-entities.dtd")
    transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, doctype.systemId)
    // Output goes to a byte buffer and is decoded as UTF-8, the XML method's default encoding,
    // before being passed to the writer.
    val stream = ByteArrayOutputStream()

    transformer.transform(DOMSource(doc), StreamResult(stream))
    val content = stream.toString(StandardCharsets.UTF_8)

    writer.write(content)
  }
}
