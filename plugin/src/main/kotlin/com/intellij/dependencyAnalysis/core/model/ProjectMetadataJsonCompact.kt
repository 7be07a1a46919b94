package com.intellij.dependencyAnalysis.core.model

import java.util.UUID

/**
 * This is a name-based UUID of the content string, so dependencies with equal fields, paths and
 * subtrees always get the same id.
 */
fun DependencyJson.uuid(): String {
    val id = stringToHash(this).toByteArray(Charsets.UTF_8)
    return UUID.nameUUIDFromBytes(id).toString()
}

private fun stringToHash(dependency: DependencyJson): String {

    // Sorting keeps the id independent of child and path order.
    val dependenciesString = dependency.dependencies
        .map { it.uuid() }
        .sorted()
        .joinToString(",")

    val pathsString = dependency.paths
        .sorted()
        .joinToString(",")

    return arrayOf(
        dependency.id,
        dependency.name,
        dependency.originalVersion,
        dependency.type.toString(),
        pathsString,
        dependenciesString
    )
        .joinToString(":")
}
