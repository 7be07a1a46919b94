package com.intellij.dependencyAnalysis.core.export

import com.intellij.dependencyAnalysis.core.model.ProjectMetadata
import java.io.Writer

/**
 * An HTML page with the third-party software list: one table row per dependency with its version
 * and licenses, each linked to its home page when one is known.
 */
class HtmlCreator(projectMetadata: ProjectMetadata, excludedDependencies: Set<String> = emptySet()) :
  ThirdPartyDependencies(projectMetadata, excludedDependencies) {
  override val typeName: String
    get() = SBOM_HTML

  private val projectName: String = projectMetadata.name

  override fun serializeAsDocument(writer: Writer) {
    val title = "Third-Party Software used in ${projectName.escape()}"
    val page = StringBuilder()
    page.append("<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"UTF-8\">\n<title>").append(title).append("</title>\n</head>\n<body>\n")
    page.append("<h1>").append(title).append("</h1>\n")
    page.append("<p>This page lists the third-party software dependencies used in ").append(projectName.escape()).append("</p>\n")
    page.append("<table>\n<tr><th>Dependency</th><th>Version</th><th>Licenses</th></tr>\n")
    for (row in data) {
      page.append("<tr><td>").append(link(row.homepageUrl, row.dependencyName))
        .append("</td><td>").append(row.version.escape())
        .append("</td><td>").append(row.licenses.joinToString("<br/>") { link(it.homepageUrl, it.licenseId) })
        .append("</td></tr>\n")
    }
    page.append("</table>\n</body>\n</html>\n")
    writer.write(page.toString())
  }

  /** The text, as a link when the URL is not blank. */
  private fun link(url: String?, text: String): String =
    if (url.isNullOrBlank()) text.escape() else "<a href=\"${url.escape()}\">${text.escape()}</a>"

  private fun String.escape(): String =
    replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
}
