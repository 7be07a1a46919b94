/*
 * Immutable record that ties an external document id to a document string and its Checksum.
 */
package com.intellij.dependencyAnalysis.core.export

import com.intellij.dependencyAnalysis.core.model.Checksum

data class ExternalDocumentRef(
    val checksum: Checksum,
    val externalDocumentId: String,
    val spdxDocument: String
)
