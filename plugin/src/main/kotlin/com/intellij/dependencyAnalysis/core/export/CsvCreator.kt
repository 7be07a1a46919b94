/*
 * Turns the inherited dependency list into CSV text: a quoted header row, then one row per entry
 * with name, version and licenses, joined by newlines and written in one call.
 */
package com.intellij.dependencyAnalysis.core.export

import com.intellij.dependencyAnalysis.core.model.ProjectMetadata
import java.io.Writer

class CsvCreator(
  projectMetadata: ProjectMetadata,
  excludedDependencies: Set<String> = emptySet(),
) : ThirdPartyDependencies(projectMetadata, excludedDependencies) {
  override val typeName: String
    get() = SBOM_CSV

  override fun serializeAsDocument(writer: Writer) {
    // Empty data yields only the header, and no newline follows the last row.
    val dependencyList = mutableListOf(TOP).also { dependencies ->
      data.forEach { dependencyLicensePair ->
        dependencies += "\"${dependencyLicensePair.dependencyName}\",\"${dependencyLicensePair.version}\",\"${dependencyLicensePair.licenses.getLicenses()}\""
      }
    }
    dependencyList.joinToString(separator = "\n").also(writer::write)
  }

  /**
   * Ids "A" and "B" become "A AND B"; an empty list gives an empty field.
   */
  private fun List<ShortLicense>.getLicenses() = joinToString(separator = " AND ") { licenseRule ->
    licenseRule.licenseId
  }

  companion object CsvUtils {
    const val TOP = "\"Dependency\",\"Version\",\"License\""
  }
}
