/*
 * Immutable external reference made of a ReferenceCategory plus type, locator and comment strings.
 */
package com.intellij.dependencyAnalysis.core.export

data class ExternalRef(
    val referenceCategory: ReferenceCategory,
    val referenceType: String,
    val referenceLocator: String,
    val comment: String
)
