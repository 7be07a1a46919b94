package com.intellij.dependencyAnalysis.core.export

data class Relationship(
    val spdxElementId: String,
    val relationshipType: RelationshipType,
    val relatedSpdxElement: String,
    val comment: String? = null,
) {
    /**
     * Recomputed on each read by joining both ids with no separator: "A" and "B" give "AB".
     */
    val id get() = "$spdxElementId$relatedSpdxElement"
}
