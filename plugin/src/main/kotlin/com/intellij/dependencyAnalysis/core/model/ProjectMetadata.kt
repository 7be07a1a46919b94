/*
 * Holds a project's metadata and its modules, and derives dependency and license lists from them.
 * Dependencies are gathered from all modules, deduplicated, sorted by id and, unless the
 * inspection config enables the tree, reduced to direct dependencies. The share methods fill in a
 * module's missing version, license or supplier from the nearest ancestor path that has one, with
 * the project's own licenses and supplier as the value at the project path. They change module
 * fields in place, so call them before reading modules if the inherited values are wanted.
 */
package com.intellij.dependencyAnalysis.core.model

import com.intellij.dependencyAnalysis.core.inspection.InspectionConfig
import com.intellij.dependencyAnalysis.core.utils.getFlatUniqueDependencies
import com.intellij.dependencyAnalysis.core.utils.getOnlyDirectDependencies
import com.intellij.dependencyAnalysis.core.utils.isNone
import com.intellij.dependencyAnalysis.core.utils.isNotNone
import com.jetbrains.themis.Detector
import com.jetbrains.themis.License
import java.nio.file.Path
import java.nio.file.Paths

data class ProjectMetadata(
  val version: String = "2.0.0",
  val name: String,
  val path: String,
  val projectLicenses: List<License> = emptyList(),
  var modules: List<ModuleMetadata> = emptyList(),
  @Transient val supplier: Supplier = Supplier(),
  @Transient var checkSum: Checksum? = null,
  @Transient var downloadLocation: String? = null,
  @Deprecated("Only for compatibility with old UI")
  val licenses: List<License> = emptyList(),
  @Deprecated("Only for compatibility with old UI")
  val dependencies: List<Dependency> = emptyList(),
) {
  fun getDependencies(isThirdPartySoftwareList: Boolean): List<Dependency> {
    val dependencies = this.collectDependencies(isThirdPartySoftwareList)
      .distinctBy { if (isThirdPartySoftwareList) it.id + it.version else it.id + it.version + it.module }
      .sortedBy { it.id }

    return when (InspectionConfig.DEPENDENCY_TREE_STATUS) {
      true -> dependencies
      false -> dependencies.getOnlyDirectDependencies()
    }
  }

  fun getOverridedDependenciesNames(): Map<String, List<License>> {
    // Only the first module's project is consulted, so with no modules or no project behind it the
    // result is empty.
    this.modules.getOrNull(0)?.module?.project?.let {
      return DependencyAnalysis.getInstance(it).overridedDependencies
    }
    return emptyMap()
  }

  private fun collectDependencies(isThirdPartySoftwareList: Boolean): List<Dependency> {
    return when (isThirdPartySoftwareList) {
      // The third-party list flattens each module's dependencies through
      // getFlatUniqueDependencies, while the other list takes each module's dependency list as it
      // stands.
      true -> this.modules.flatMap { it.dependencies.getFlatUniqueDependencies() }
      false -> this.modules.flatMap { it.dependencies }
    }
  }

  private fun getModulesLicenses(): List<License> {
    val modulesLicense = this.modules.flatMap { it.licenses }.toMutableList()
    // Every none license is dropped and one proprietary license is added in their place, so three
    // none entries become a single proprietary entry.
    if (modulesLicense.removeAll { it.isNone() }) {
      val model = Detector.allLicenses["PROPRIETARY-LICENSE"]!!
      modulesLicense.add(model.copy(text = getProprietaryText()))
    }

    return modulesLicense.sortedBy { it.key }
  }

  private fun <T> shareAttributes(
    attributeGetter: (ModuleMetadata) -> T?,
    attributeSetter: (ModuleMetadata, T?) -> Unit,
    isAttributePresent: (T?) -> Boolean,
    projectValue: Map<Path, T?> = emptyMap()
  ) {
    val modulesWithoutAttribute = modules
      .filter { module -> attributeGetter(module).let { it == null || !isAttributePresent(it) } }
      .sortedBy { it.path }

    val moduleAttributes = modules.associate { module -> Paths.get(module.path) to attributeGetter(module) }
    // On a clash of paths, the right-hand map wins, so the project value replaces a module
    // registered at the project path itself.
    val mapModulePathAttribute = moduleAttributes + projectValue
    modulesWithoutAttribute.forEach { module ->
      addAttributeFromAncestor(module, mapModulePathAttribute, attributeSetter, isAttributePresent)
    }
  }

  // Walks up from the module path towards the project path and takes the first ancestor value that is present
  private fun <T> addAttributeFromAncestor(
    module: ModuleMetadata,
    mapModulePathAttribute: Map<Path, T?>,
    attributeSetter: (ModuleMetadata, T?) -> Unit,
    isAttributePresent: (T?) -> Boolean
  ) {
    val projectPath = Paths.get(path)
    var currentPath = Paths.get(module.path)
    // Each step looks up the parent before moving to it, so a module never inherits its own value,
    // and a module at the project path gets nothing; a path outside the project walks to the root
    // and stops when parent is null.
    while (currentPath != projectPath) {
      mapModulePathAttribute[currentPath.parent]?.let {
        if (isAttributePresent(it)) {
          attributeSetter(module, it)
          return
        }
      }
      currentPath = currentPath.parent ?: break
    }
  }

  fun shareModuleVersion() {
    shareAttributes(
      attributeGetter = { it.version },
      attributeSetter = { module: ModuleMetadata, version: String? -> module.version = version },
      isAttributePresent = { it != null }
    )
  }

  fun shareModuleLicense() {
    shareAttributes(
      attributeGetter = { it.licenses },
      attributeSetter = { module: ModuleMetadata, licenses: List<License>? -> module.licenses = licenses ?: module.licenses },
      isAttributePresent = { it.isNotNone() },
      projectValue = mapOf(Paths.get(path) to projectLicenses)
    )
  }

  fun shareModuleSupplier() {
    shareAttributes(
      attributeGetter = { it.supplier },
      attributeSetter = { module: ModuleMetadata, supplier: Supplier? -> module.supplier = supplier ?: module.supplier },
      isAttributePresent = { it?.name != "NOASSERTION" },
      projectValue = mapOf(Paths.get(path) to supplier)
    )
  }

  fun getUniqueModulesLicense(): List<License>
    = this.getModulesLicenses().associateBy { it.key + it.path }.values.toMutableList()
}
