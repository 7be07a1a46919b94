/*
 * Holds a compact project-metadata document in which each dependency appears once in a top-level
 * map and is referred to by its key, and converts it to the nested ProjectMetadataJson form. One
 * shared Gson instance reads and writes the compact form as pretty-printed JSON. The conversion
 * first resolves every map entry into a DependencyJson tree, then swaps each module's key list for
 * those resolved objects.
 */
package com.intellij.dependencyAnalysis.core.model

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.io.Reader
import java.io.Writer

data class ProjectMetadataCompactJsonFile(
  val version: String = "3.0.0",
  val summary: LicenseAuditSummary,
  val dependencies: Map<String, DependencyMetadataCompactJson>?,
  val projectMetadata: ProjectMetadataCompactJson
) {

  companion object {
    /**
     * With HTML escaping off, characters such as < and & in names or URLs are written literally.
     */
    internal val gson: Gson = GsonBuilder()
      .disableHtmlEscaping()
      .setPrettyPrinting()
      .create()

    fun read(reader: Reader): ProjectMetadataCompactJsonFile {
      return gson.fromJson(reader, ProjectMetadataCompactJsonFile::class.java)
    }
  }

  fun write(writer: Writer) {
    gson.toJson(this, writer)
  }

  fun toProjectMetadataJson(): ProjectMetadataJson {
    val dependencies = dependencies.orEmpty()
    val resolvedDependencies = resolveDependencies(dependencies)

    // A module reference that is not a key in the dependency map yields null and is dropped by
    // mapNotNull.
    val modules = projectMetadata.modules?.map { module: ModuleMetadataCompactJson ->
      ModuleMetadataJson(
        name = module.name,
        path = module.path,
        licenses = module.licenses,
        dependencies = module.dependenciesRefs?.mapNotNull { dependencyId: String -> resolvedDependencies[dependencyId] }.orEmpty()
      )
    }.orEmpty()

    val projectMetadata = ProjectMetadataJson(
      name = projectMetadata.name,
      path = projectMetadata.path,
      projectLicenses = projectMetadata.projectLicenses,
      modules = modules,
    )
    return projectMetadata
  }

  private fun resolveDependencies(dependencies: Map<String, DependencyMetadataCompactJson>): Map<String, DependencyJson> {
    val resolvedDependencies = mutableMapOf<String, DependencyJson>()

    // Every key is resolved, so the module lookups later hit the cache for any key present in the
    // map.
    dependencies.keys.forEach { resolveDependency(it, dependencies, resolvedDependencies) }

    return resolvedDependencies
  }

  // Resolves a dependency and its transitive dependencies, caching each result by reference.
  private fun resolveDependency(
    dependencyRef: String,
    dependencies: Map<String, DependencyMetadataCompactJson>,
    resolvedDependencies: MutableMap<String, DependencyJson>
  ): DependencyJson {
    // A dependency shared by several parents is built once, and the same object is reused in each
    // parent.
    return resolvedDependencies.getOrPut(dependencyRef) {
      // A transitive reference absent from the map throws NullPointerException here.
      val compactDep = dependencies[dependencyRef]!!

      val resolvedCompactDeps = compactDep.dependenciesRefs?.map { innerDepRef ->
        resolveDependency(innerDepRef, dependencies, resolvedDependencies)
      }

      DependencyJson(
        id = compactDep.id,
        name = compactDep.name,
        originalVersion = compactDep.originalVersion,
        null,
        type = compactDep.type,
        paths = compactDep.paths,
        homepageUrl = compactDep.homepageUrl,
        licenses = compactDep.licenses,
        dependencies = resolvedCompactDeps.orEmpty(),
        version = compactDep.version,
        identifier = compactDep.identifier,
        standardFullName = compactDep.standardFullName,
        fullName = compactDep.fullName
      )
    }
  }
}
