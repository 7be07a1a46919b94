/*
 * Bundles the modules, licenses and dependencies of a project into one versioned export record.
 */
package com.intellij.dependencyAnalysis.core.export

import com.intellij.dependencyAnalysis.core.model.Dependency
import com.jetbrains.themis.License

/**
 * The version field defaults to "1.0" unless a caller passes another value.
 */
@Deprecated("Use current ProjectMetadata export format")
data class ProjectMetadataExport(
    val version: String = "1.0",
    val modules: List<ModuleDataExport>,
    val licenses: List<License>,
    val dependencies: List<Dependency>
)
