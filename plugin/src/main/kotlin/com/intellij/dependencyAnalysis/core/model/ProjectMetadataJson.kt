package com.intellij.dependencyAnalysis.core.model

import com.google.gson.GsonBuilder
import com.jetbrains.themis.License
import java.io.Reader
import java.io.Writer

data class ProjectMetadataJson(
    val version: String = "2.0.0",
    val name: String,
    val path: String,
    val projectLicenses: List<LicenseJson> = emptyList(),
    val modules: List<ModuleMetadataJson> = emptyList(),

    @Deprecated("Only for compatibility with old UI")
    val licenses: List<License> = emptyList(),
    @Deprecated("Only for compatibility with old UI")
    val dependencies: List<DependencyJson> = emptyList()
) {
    companion object {
        internal val gson = GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create()

        internal fun read(reader: Reader) : ProjectMetadataJson = gson.fromJson(reader, ProjectMetadataJson::class.java)
    }

    internal fun write(writer: Writer): Unit = gson.toJson(this, writer)

    fun toCompactJson(): ProjectMetadataCompactJsonFile {
        // This map is shared by all modules and keyed by dependency uuid, so a dependency used in
        // several modules is stored once. Insertion order puts children before their parents.
        val collectedDependencies = LinkedHashMap<String, DependencyMetadataCompactJson>()
        // A project with no modules serializes with null here, not an empty list.
        val moduleList: List<ModuleMetadataCompactJson>? =
            modules.takeUnless { it.isEmpty() }
                ?.map {
                    ModuleMetadataCompactJson(
                        name = it.name,
                        path = it.path,
                        licenses = it.licenses,
                        dependenciesRefs = collectDependencyReferences(it.dependencies, collectedDependencies)
                    )
                }

        val compactProjectMetadata =  ProjectMetadataCompactJson(
            name = name,
            path = path,
            projectLicenses = projectLicenses,
            modules = moduleList
        )

        // This runs only after every module has been mapped, so each distinct dependency is
        // counted once.
        val summary = computeSummary(collectedDependencies.values, compactProjectMetadata)

        return ProjectMetadataCompactJsonFile(
            summary = summary,
            dependencies = collectedDependencies.takeIf { it.isNotEmpty() },
            projectMetadata = compactProjectMetadata,
        )
    }
}
