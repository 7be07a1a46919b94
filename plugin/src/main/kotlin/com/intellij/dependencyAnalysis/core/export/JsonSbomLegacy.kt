/*
 * Converts SBOM entries into flat legacy records once, at construction, dropping any whose name is
 * excluded, and writes those records out as JSON with gson.
 */
package com.intellij.dependencyAnalysis.core.export

import java.io.Writer

class JsonSbomLegacy(sbomData: List<SbomData>, override val excludedDependencies: Set<String> = emptySet()): Export<SbomDataLegacy, List<SbomData>> {
  /**
   * Runs once at construction; excludedDependencies is already set because it is a constructor
   * property.
   */
  private val jsonData = convertData(sbomData)
  override val data: List<SbomDataLegacy>
    get() = jsonData

  override fun convertData(data: List<SbomData>) : List<SbomDataLegacy> {
    // Exclusion matches the dependency name exactly.
    return (
      if(excludedDependencies.isNotEmpty()) data.filterNot { excludedDependencies.contains(it.dependencyName) }
      else data)
      .map {
        // Licenses are joined with joinToString's default ", " separator, and a missing homepage
        // becomes an empty entry so URL positions stay aligned; licenses A (no URL) and B give
        // license "A, B" and licenseUrl ", urlB".
        SbomDataLegacy(
          name = it.dependencyName,
          version = it.version,
          url = it.homepageUrl,
          license = it.licenses.joinToString { license -> license.licenseId },
          licenseUrl = it.licenses.joinToString { license -> license.homepageUrl ?: "" }
        )
      }
  }

  override fun serializeAsDocument(writer: Writer) {
    gson.toJson(data, writer)
  }

  override val typeName: String
    get() = SBOM_LEGACY_JSON
}
