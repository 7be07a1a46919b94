package com.intellij.dependencyAnalysis.core.export

import com.intellij.dependencyAnalysis.core.model.ProjectMetadata

class CsvCreator(projectMetadata: ProjectMetadata, excludedDependencies: Set<String> = emptySet())
  : ThirdPartyDependencies(projectMetadata, excludedDependencies) {

  override val typeName: String
    get() = "csv"

  override fun createDocument(): String {
    val document = mutableListOf(TOP)

    data.forEach { sbom ->
      document += "\"${sbom.dependencyName}\",\"${sbom.version}\",\"${getLicenses(sbom.licenses)}\""
    }

    // The header is always first, so empty data still yields a header-only CSV.
    return document.joinToString("\n")
  }

  private fun getLicenses(licenses: List<ShortLicense>): String {
    // Several licenses become "A AND B"; an empty list gives an empty field.
    return licenses.joinToString(" AND ") { it.licenseId }
  }

  companion object CsvUtils {
    const val TOP = "\"Dependency\",\"Version\",\"License\""
  }
}
