/*
 * Holds a module's name, path and licenses, with dependencies kept only as a nullable set of
 * reference strings.
 */
package com.intellij.dependencyAnalysis.core.model

data class ModuleMetadataCompactJson(
  val name: String,
  val path: String,
  val licenses: List<LicenseJson>,
  val dependenciesRefs: Set<String>?,
)
