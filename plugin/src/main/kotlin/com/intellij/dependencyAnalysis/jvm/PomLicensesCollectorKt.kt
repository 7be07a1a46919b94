package com.intellij.dependencyAnalysis.jvm

import com.intellij.openapi.util.JDOMUtil
import org.jetbrains.idea.maven.model.MavenId
import java.io.Reader

/**
 * Read once from a system property with a default of 5; a non-numeric value makes initialization
 * throw.
 */
internal val MAX_PARENT_CHECK_DEPTH = System.getProperty("qodana.maven.licenses.depth.check", "5").toInt()

@Suppress("SpellCheckingInspection")
internal fun extractPomLicenseData(reader: Reader): PomLicenses {
  // The text is read once so it can be both parsed and scanned for comments.
  val text = reader.readText()
  val document = JDOMUtil.load(text)

  val licensesNode = document.getChild("licenses", document.namespace)
  val licenses = licensesNode?.getChildren("license", licensesNode.namespace)?.mapNotNull { licenseElement ->
    val name = licenseElement.getChildText("name", document.namespace)
    val url = licenseElement.getChildText("url", document.namespace)
    // An entry needs a name or a URL to be kept; one with neither is skipped.
    if (name != null || url != null) {
      com.intellij.dependencyAnalysis.jvm.PomLicense(name, url)
    }
    else null
  }
  ?: emptyList()

  val comments = extractComments(text)

  val parentNode = document.getChild("parent", document.namespace)
  if (parentNode != null) {
    val groupId = parentNode.getChildText("groupId", parentNode.namespace)
    val artifactId = parentNode.getChildText("artifactId", parentNode.namespace)
    val version = parentNode.getChildText("version", parentNode.namespace)
    // A parent is recorded only when all three coordinates are present; otherwise parentMavenId is
    // null.
    if (groupId != null && artifactId != null && version != null) {
      return PomLicenses(licenses, MavenId(groupId, artifactId, version), comments)
    }
  }

  return PomLicenses(licenses, null, comments)
}
