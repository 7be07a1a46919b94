/*
 * Turns project metadata into export rows of third-party dependencies that have detected licenses,
 * and is the shared base of several output formats. The Factory companion picks the concrete
 * exporter from a format key. Construction itself runs convertData, so the exclusion set must be
 * passed to the constructor rather than set later.
 */
package com.intellij.dependencyAnalysis.core.export

import com.intellij.dependencyAnalysis.core.model.ProjectMetadata
import com.intellij.dependencyAnalysis.core.model.SpdxConverter
import com.intellij.dependencyAnalysis.core.utils.matchesWildcard
import com.jetbrains.themis.License

sealed class ThirdPartyDependencies(projectMetadata: ProjectMetadata, override val excludedDependencies: Set<String> = setOf()) : Export<SbomData, ProjectMetadata>{
  companion object Factory {
    private val creators = mapOf(
      "md" to ::MarkdownCreator,
      "xml" to ::XmlCreator,
      "csv" to ::CsvCreator,
      "html" to ::HtmlCreator,
    )

    fun createSbomObject(projectMetadata: ProjectMetadata,
                         typeOfSbom: String,
                         excludedDependencies: Set<String> = emptySet(),
                         spdxConverter: SpdxConverter? = null
                         ): Export<SbomData, ProjectMetadata> {
      return if (typeOfSbom == "qodana.spdx") {
        SpdxExporter(projectMetadata, spdxConverter = spdxConverter, excludedDependencies = excludedDependencies)
      }
      else {
        // Any key missing from the map, such as "json", falls back to defaultCreator instead of
        // failing.
        val creatorFunction = creators[typeOfSbom] ?: ::defaultCreator
        creatorFunction(projectMetadata, excludedDependencies)
      }
    }
  }


  final override fun convertData(data: ProjectMetadata): List<SbomData> {
    var dependencies = data.getDependencies(isThirdPartySoftwareList = true)
    // Skips the wildcard check entirely when nothing is excluded.
    if (excludedDependencies.isNotEmpty()) {
      dependencies = dependencies.filterNot { dep -> isExcluded(dep.name) }
    }
    // A dependency with no detected license is dropped, and a kept one carries only its detected
    // licenses, sorted by id; detected keys "mit" and "apache-2.0" become ["apache-2.0", "mit"].
    return dependencies.mapNotNull { dep ->
      if (dep.licenses.any { it.isDetected })
        SbomData(
          dep.name, dep.version, dep.homepageUrl, dep.copyrightText, dep.licenses.filter { it.isDetected }.map { license: License -> ShortLicense(license.key, license.homepageUrl) }.sortedBy { license: ShortLicense -> license.licenseId }
        ) else null
    }
  }

  // A dependency is excluded by an exact name or by a matching wildcard pattern
  protected fun isExcluded(name: String): Boolean =
    name in excludedDependencies || excludedDependencies.any { wildcard -> name.matchesWildcard(wildcard) }

  /**
   * Computed once, while the base class is constructed; convertData is final, so no subclass code
   * runs before subclass fields exist.
   */
  override val data: List<SbomData> = convertData(projectMetadata)
}
