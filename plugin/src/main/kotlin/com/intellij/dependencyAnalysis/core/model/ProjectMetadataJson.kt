/*
 * Models a project's license metadata as JSON, reads and writes it with Gson, and converts it into
 * a compact file in which each dependency is stored only once. toCompactJson walks the modules.
 * collectDependencyReferences and collectDependency share one map keyed by dependency uuid,
 * filling it depth-first and replacing nested dependencies with uuid references. computeSummary
 * then counts license results and tags over that map plus the project and module licenses.
 */
@file:JvmName("ProjectMetadataJsonKt")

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
        /**
         * With HTML escaping disabled, characters such as < or = are written literally, and pretty
         * printing indents the output.
         */
        internal val gson = GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create()

        internal fun read(reader: Reader) : ProjectMetadataJson = gson.fromJson(reader, ProjectMetadataJson::class.java)
    }

    internal fun write(writer: Writer): Unit = gson.toJson(this, writer)

    fun toCompactJson(): ProjectMetadataCompactJsonFile {
        // This map is shared by every module, so a dependency used by several modules is kept
        // once, and LinkedHashMap keeps first-seen order.
        val collectedDependencies = LinkedHashMap<String, DependencyMetadataCompactJson>()
        // An empty module list becomes null rather than an empty list, and the dependencies map at
        // the return is treated the same way.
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

        // This runs only after all modules are traversed, so the map already holds every reachable
        // dependency.
        val summary = computeSummary(collectedDependencies.values, compactProjectMetadata)

        return ProjectMetadataCompactJsonFile(
            summary = summary,
            dependencies = collectedDependencies.takeIf { it.isNotEmpty() },
            projectMetadata = compactProjectMetadata,
        )
    }
}

fun ProjectMetadata.toProjectMetadataJson(): ProjectMetadataJson {
    return ProjectMetadataJson(
        name = this.name,
        path = this.path,
        projectLicenses = this.projectLicenses.map { LicenseJson(it) },
        modules = this.modules.map { ModuleMetadataJson(it) }
    )
}

internal fun computeSummary(
    dependencies: Collection<DependencyMetadataCompactJson>,
    projectMetadata: ProjectMetadataCompactJson,
): LicenseAuditSummary {
    val (detectedLicenses, undetectedLicenses, dependencyTagsCount) = countLicenseMetrics(dependencies)

    val projectTagsCount = projectMetadata.projectLicenses.sumOf { it.tags?.size ?: 0 }
    val moduleTagsCount = projectMetadata.modules?.flatMap { it.licenses }?.sumOf { it.tags?.size ?: 0 } ?: 0
    // Issues are counted as tags, and a null tag list counts as zero.
    val totalIssues = dependencyTagsCount + projectTagsCount + moduleTagsCount

    return LicenseAuditSummary(totalIssues, detectedLicenses, undetectedLicenses)
}

private fun countLicenseMetrics(dependencies: Collection<DependencyMetadataCompactJson>): Triple<Int, Int, Int> {
    var detected = 0
    var undetected = 0
    var tagsCount = 0

    // A license whose key is empty or "NONE" counts as undetected. For example, licenses "MIT"
    // with 2 tags and "NONE" give detected 1, undetected 1, tags 2.
    dependencies
        .flatMap { it.licenses }
        .forEach { license ->
            if (license.key.isEmpty() || license.key == "NONE") {
                undetected++
            } else {
                detected++
            }
            tagsCount += license.tags?.size ?: 0
        }
    return Triple(detected, undetected, tagsCount)
}

internal fun collectDependencyReferences(
    dependencies: List<DependencyJson>,
    collectedDeps: MutableMap<String, DependencyMetadataCompactJson>
): Set<String>? {
    // Returns null for an empty list. Otherwise it returns the uuids as a set, so repeated
    // children collapse to one reference.
    return dependencies
        .takeIf { it.isNotEmpty() }
        ?.map { collectDependency(it, collectedDeps) }
        ?.toSet()
}

private fun collectDependency(
    dependency: DependencyJson,
    collectedDeps: MutableMap<String, DependencyMetadataCompactJson>
): String {
    val uuid = dependency.uuid()
    // The subtree of a uuid already stored is not walked again.
    if (!collectedDeps.containsKey(uuid)) {
        val dependenciesRefs = collectDependencyReferences(dependency.dependencies, collectedDeps)
        // This runs after the recursion, so children enter the map before their parent.
        collectedDeps[uuid] = DependencyMetadataCompactJson(dependency, dependenciesRefs)
    }

    return uuid
}
