/*
 * Mirrors a Dependency as a tree that copies its fields and converts licenses and child
 * dependencies recursively. uuid() builds a key from id, name, original version, type, sorted
 * paths and sorted child UUIDs, then turns it into a name-based UUID that ignores path and child
 * order.
 */
package com.intellij.dependencyAnalysis.core.model

import java.util.UUID

data class DependencyJson(
  val id: String,
  val name: String,
  val originalVersion: String?,
  val module: String?,
  val type: DependencyManager,
  val paths: List<String>,
  val homepageUrl: String?,
  val licenses: List<LicenseJson>,
  val dependencies: List<DependencyJson>,
  val version: String,
  val identifier: String?,
  val standardFullName: String?,
  val fullName: String?,
) {
  constructor(dependency: Dependency) : this(
    id = dependency.id,
    name = dependency.name,
    originalVersion = dependency.originalVersion,
    module = dependency.module,
    type = dependency.type,
    paths = dependency.paths,
    homepageUrl = dependency.homepageUrl.takeIf { it.isNotEmpty() },
    licenses = dependency.licenses.map(::LicenseJson),
    dependencies = dependency.dependencies.map(::DependencyJson),
    version = dependency.version,
    identifier = dependency.identifier,
    standardFullName = dependency.standardFullName,
    fullName = dependency.fullName,
  )
}

fun DependencyJson.uuid(): String {
    val id = stringToHash(this).toByteArray(Charsets.UTF_8)
    return UUID.nameUUIDFromBytes(id).toString()
}

private fun stringToHash(dependency: DependencyJson): String {

    // Children are hashed recursively first, so a change anywhere below alters this UUID.
    val dependenciesString = dependency.dependencies
        .map { it.uuid() }
        .sorted()
        .joinToString(",")

    val pathsString = dependency.paths
        .sorted()
        .joinToString(",")

    // A null originalVersion joins as the text "null"; module, version, homepage and licenses are
    // left out of the key, so entries differing only there share a UUID.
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
