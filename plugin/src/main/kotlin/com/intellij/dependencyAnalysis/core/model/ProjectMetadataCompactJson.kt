/*
 * Data holder for project metadata whose modules reference dependencies compactly.
 */
package com.intellij.dependencyAnalysis.core.model

data class ProjectMetadataCompactJson(
  val name: String,
  val path: String,
  val projectLicenses: List<LicenseJson>,
  val modules: List<ModuleMetadataCompactJson>?
)
