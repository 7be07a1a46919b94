/*
 * Immutable record that pairs a rule key with lists of allowed and prohibited strings.
 */
package com.intellij.dependencyAnalysis.core.export

data class ExportLicenseRule(
    val key: String,
    val allowed: List<String>,
    val prohibited: List<String>
)
