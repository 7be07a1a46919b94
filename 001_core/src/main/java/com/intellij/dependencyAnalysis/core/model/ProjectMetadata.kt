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
    val supplier: Supplier = Supplier(),
    var checkSum: Checksum? = null,
    var downloadLocation: String? = null,
    @Deprecated(message = "Only for compatibility with old UI")
    val licenses: List<License> = emptyList(),
    @Deprecated(message = "Only for compatibility with old UI")
    val dependencies: List<Dependency> = emptyList(),
) {
    /**
     * The returned unique list depends on the mode - only direct or full dependency tree.
     */
    fun getDependencies(isThirdPartySoftwareList: Boolean): List<Dependency> {
        // The third-party list ignores the module, so the same id and version from two modules
        // appear once.
        val allUniqueDependencies = collectDependencies(isThirdPartySoftwareList)
            //in TPS list we don't need info about library's module
            .distinctBy { if (isThirdPartySoftwareList) it.id + it.version else it.id + it.version + it.module }
            .sortedBy { it.name + it.version }

        // With the dependency tree turned off, only direct dependencies are returned.
        return if (InspectionConfig.DEPENDENCY_TREE_STATUS) allUniqueDependencies else allUniqueDependencies.getOnlyDirectDependencies()
    }

    /**
     * The project is reached through the first module, so an empty module list gives an empty map.
     */
    fun getOverridedDependenciesNames(): Map<String, List<License>> =
        modules.getOrNull(0)?.module?.project?.let { project ->
            DependencyAnalysis.getInstance(project).getOverridedDependencies()
        } ?: emptyMap()

    private fun collectDependencies(isThirdPartySoftwareList: Boolean): List<Dependency> {
        return if (isThirdPartySoftwareList) {
            modules.flatMap { module -> module.dependencies.getFlatUniqueDependencies() }
        } else {
            modules.flatMap { module -> module.dependencies }
        }
    }

    private fun getModulesLicenses(): List<License> {
        val allLicenses = modules.flatMap { module -> module.licenses }.toMutableList()
        // All "none" licenses are replaced by a single proprietary license.
        if (allLicenses.removeAll { it.isNone() }) {
            allLicenses.add(Detector.allLicenses["PROPRIETARY-LICENSE"]!!.copy(text = proprietaryText))
        }

        return allLicenses.sortedBy { license -> license.key }
    }

    private fun <T> shareAttributes(
        attributeGetter: (ModuleMetadata) -> T?,
        attributeSetter: (ModuleMetadata, T) -> Unit,
        isAttributePresent: (T) -> Boolean,
        projectValue: Map<Path, T> = emptyMap()
    ) {
        // A module qualifies when its attribute is null or fails the presence check.
        val modulesWithoutAttribute = modules.filter { it -> attributeGetter(it)?.let { !isAttributePresent.invoke(it) } ?: true }
            .sortedBy { it.path }

        // On `+`, the right-hand map wins, so the project value replaces any module registered at
        // the project path.
        val mapModulePathAttribute = modules.associate { Paths.get(it.path) to attributeGetter(it) } + projectValue

        for (module in modulesWithoutAttribute) {
            addAttributeFromAncestor(module, mapModulePathAttribute, attributeSetter, isAttributePresent)
        }
    }

    private fun <T> addAttributeFromAncestor(
        module: ModuleMetadata,
        mapModulePathAttribute: Map<Path, T?>,
        attributeSetter: (ModuleMetadata, T) -> Unit,
        isAttributePresent: (T) -> Boolean
    ) {
        val projectPath = Paths.get(path)
        var currentPath = Paths.get(module.path)
        // Walks up from the module's directory and stops at the first ancestor that has the
        // attribute. The project directory is itself a key, so the project value is the last one
        // checked.
        while (currentPath != projectPath) {
            val parentPathAttribute = mapModulePathAttribute[currentPath.parent]
            if (parentPathAttribute?.let { isAttributePresent.invoke(it) } == true) {
                attributeSetter.invoke(module, parentPathAttribute)
                return
            } else {
                // A null parent means the filesystem root was passed without meeting the project
                // path, so the module is left unchanged.
                currentPath = currentPath.parent ?: return
            }
        }
    }

    fun shareModuleVersion() {
        // No project value is passed, so versions come only from ancestor modules.
        shareAttributes({ it.version }, { module, version -> module.version = version}, { it != null })
    }

    /**
     * Gives a module without a license the license of its nearest ancestor module or of the project.
     */
    fun shareModuleLicense() {
        shareAttributes(
            { it.licenses },
            { module, licenses -> module.licenses = licenses ?: module.licenses },
            { licenses -> licenses.isNotNone() },
            mapOf(Paths.get(path) to projectLicenses)
        )
    }

    fun shareModuleSupplier() {
        shareAttributes(
            { it.supplier },
            { module, supplier -> module.supplier = supplier ?: module.supplier },
            { supplier -> supplier?.name != "NOASSERTION" },
            mapOf(Paths.get(path) to supplier)
        )
    }

    fun getUniqueModulesLicense(): List<License> {
        // Keeps one license per key and path, in first-seen sorted order.
        return getModulesLicenses().associateBy { it.key + it.path }.values.toMutableList()
    }

}
