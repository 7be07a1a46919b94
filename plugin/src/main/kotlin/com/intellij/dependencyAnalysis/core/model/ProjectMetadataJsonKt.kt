@file:JvmName("ProjectMetadataJsonKt")

package com.intellij.dependencyAnalysis.core.model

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

    // Issues are the total number of license tags. For example, dependencies with 1 and 0 tags,
    // one project tag and two module tags give 4.
    val projectTagsCount = projectMetadata.projectLicenses.sumOf { it.tags?.size ?: 0 }
    // Null modules count as zero.
    val moduleTagsCount = projectMetadata.modules?.flatMap { it.licenses }?.sumOf { it.tags?.size ?: 0 } ?: 0
    val totalIssues = dependencyTagsCount + projectTagsCount + moduleTagsCount

    return LicenseAuditSummary(totalIssues, detectedLicenses, undetectedLicenses)
}

private fun countLicenseMetrics(dependencies: Collection<DependencyMetadataCompactJson>): Triple<Int, Int, Int> {
    var detected = 0
    var undetected = 0
    var tagsCount = 0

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
    // Empty input gives null rather than an empty set. toSet drops repeated references.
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
    // The check comes before recursing, so a subtree shared by several parents is added once.
    if (!collectedDeps.containsKey(uuid)) {
        val dependenciesRefs = collectDependencyReferences(dependency.dependencies, collectedDeps)
        collectedDeps[uuid] = DependencyMetadataCompactJson(dependency, dependenciesRefs)
    }

    return uuid
}
