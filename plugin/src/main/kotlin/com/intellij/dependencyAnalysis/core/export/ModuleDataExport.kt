package com.intellij.dependencyAnalysis.core.export

/**
 * Holds a module name and path; data-class equality compares both values.
 */
@Deprecated("Use current ModuleMetadata export format")
data class ModuleDataExport(val name: String, val path: String)
