/*
 * Locates a position in a referenced item by an optional offset and an optional line number.
 */
package com.intellij.dependencyAnalysis.core.export

data class Pointer(
    val reference: String,
    val offset: Int?,
    val lineNumber: Int?
)
