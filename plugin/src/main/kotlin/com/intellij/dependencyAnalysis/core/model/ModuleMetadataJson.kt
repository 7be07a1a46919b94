/*
 * Mirrors a ModuleMetadata as plain data, turning each license and dependency into its JSON form
 * and keeping their order.
 */
package com.intellij.dependencyAnalysis.core.model

data class ModuleMetadataJson(
  val name: String,
  val path: String,
  val licenses: List<LicenseJson>,
  val dependencies: List<DependencyJson>,
) {
  constructor(module: ModuleMetadata) : this(
    module.name,
    module.path,
    module.licenses.map { LicenseJson(it) },
    module.dependencies.map { DependencyJson(it) }
  )
}
