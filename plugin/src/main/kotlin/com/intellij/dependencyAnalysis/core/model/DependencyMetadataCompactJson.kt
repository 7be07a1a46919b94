/*
 * Flat form of DependencyJson that keeps the same fields except module. Nested children are
 * replaced by a set of reference strings, so a dependency graph can be stored without repeating
 * subtrees.
 */
package com.intellij.dependencyAnalysis.core.model

data class DependencyMetadataCompactJson(
  val id: String,
  val name: String,
  val originalVersion: String?,
  val type: DependencyManager,
  val paths: List<String>,
  val homepageUrl: String?,
  val licenses: List<LicenseJson>,
  val dependenciesRefs: Set<String>? = null,
  val version: String,
  val identifier: String?,
  val standardFullName: String?,
  val fullName: String?,
) {
  /**
   * Copies every field except module and children from the DependencyJson; the caller supplies the
   * refs, and a null is kept as is.
   */
  constructor(
    dependencyJson: DependencyJson,
    dependenciesRefs: Set<String>?,
  ) : this(
    id = dependencyJson.id,
    name = dependencyJson.name,
    originalVersion = dependencyJson.originalVersion,
    type = dependencyJson.type,
    paths = dependencyJson.paths,
    homepageUrl = dependencyJson.homepageUrl,
    licenses = dependencyJson.licenses,
    dependenciesRefs = dependenciesRefs,
    version = dependencyJson.version,
    identifier = dependencyJson.identifier,
    standardFullName = dependencyJson.standardFullName,
    fullName = dependencyJson.fullName,
  )
}
