package com.intellij.dependencyAnalysis.core.export

import com.intellij.dependencyAnalysis.core.model.ProjectMetadata
import com.intellij.util.createDocumentBuilder
import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.w3c.dom.Document
import org.w3c.dom.Element

class XmlCreator(
  projectMetadata: ProjectMetadata,
  excludedDependencies: Set<String> = emptySet(),
) : ThirdPartyDependencies(projectMetadata, excludedDependencies) {

  override val typeName: String
    get() = ".xml"

  private val doc: Document = createDocumentBuilder().newDocument()

  private val projectName = projectMetadata.name

  private fun fillXmlFile() {
    doc.xmlStandalone = true

    val root = createRoot()

    val p = doc.createElement("p")
    p.textContent = "This page lists the third-party software dependencies used in $projectName"
    root.appendChild(p)

    val table = createTable()
    root.appendChild(table)
  }

  private fun createRoot(): Element {
    val root = doc.createElement("topic").apply {
      setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance")
      setAttribute("xsi:noNamespaceSchemaLocation", "https://resources.jetbrains.com/stardust/topic.v2.xsd")
      setAttribute("id", "third-party-dependencies")
      setAttribute("title", "Third-Party Software used in $projectName")
    }
    doc.appendChild(root)
    return root
  }

  private fun createTable(): Element {
    val table = doc.createElement("table")
    table.appendChild(fillNameOfColumns())
    // Rows follow the iteration order of data, after the header row.
    for (row in data) {
      table.appendChild(fillTable(row))
    }
    return table
  }

  private fun fillNameOfColumns(): Element {
    // The header uses td cells, the same as the body rows.
    val columnTitle = doc.createElement("tr")
    columnTitle.appendChild(htmlTagTD { it.textContent = "Dependency" })
    columnTitle.appendChild(htmlTagTD { it.textContent = "Version" })
    columnTitle.appendChild(htmlTagTD { it.textContent = "Licenses" })
    return columnTitle
  }

  private fun htmlTagTD(transform: (Element) -> Unit): Element {
    val td = doc.createElement("td")
    transform(td)
    return td
  }

  private fun fillTable(elemOfTable: SbomData): Element {
    val el = doc.createElement("tr")
    el.appendChild(htmlTagTD { td -> td.appendChild(htmlTagA(elemOfTable.homepageUrl, elemOfTable.dependencyName)) })
    el.appendChild(htmlTagTD { td -> td.textContent = elemOfTable.version })
    // Multiple licenses become adjacent links with no separator; an empty license list leaves the
    // cell empty.
    el.appendChild(htmlTagTD { td ->
      elemOfTable.licenses.forEach {
        td.appendChild(htmlTagA(it.homepageUrl, it.licenseId))
      }
    })
    return el
  }

  private fun htmlTagA(hrefValue: String, text: String): Element {
    return doc.createElement("a").apply {
      setAttribute("href", hrefValue)
      textContent = text
    }
  }

  /**
   * Builds into the shared doc, so call this at most once per instance: a second call would append
   * a second root element, which the DOM rejects.
   */
  override fun createDocument(): String {
    fillXmlFile()

    val transformer = TransformerFactory.newDefaultInstance().newTransformer().apply {
      setOutputProperty(OutputKeys.INDENT, "yes")
      setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no")
      setOutputProperty(OutputKeys.METHOD, "xml")
      // The doctype node is built only to read its system id; the serializer writes the DOCTYPE
      // using the root element name "topic".
      val domImpl = doc.implementation
      val doctype = domImpl.createDocumentType(
        "doctype",
        "",
        "https://resources.jetbrains.com/stardust/html-entities.dtd"
      )
      setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, doctype.systemId)
    }
    val stream = ByteArrayOutputStream()
    transformer.transform(DOMSource(doc), StreamResult(stream))
    // The xml output method defaults to UTF-8, so the bytes are decoded with the same charset.
    return String(stream.toByteArray(), StandardCharsets.UTF_8)
  }
}
