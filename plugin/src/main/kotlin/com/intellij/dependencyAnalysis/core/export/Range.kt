/*
 * Spans two pointers; positional construction takes the end pointer first, then the start.
 */
package com.intellij.dependencyAnalysis.core.export

data class Range(
    val endPointer: Pointer,
    val startPointer: Pointer
)
