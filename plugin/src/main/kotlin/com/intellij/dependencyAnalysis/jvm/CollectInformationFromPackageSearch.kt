/*
 * Enriches a module's dependencies, as built by the base Collector, with license and homepage data
 * from the Package Search API. Only dependencies missing a detected license or homepage are looked
 * up: first in batches by group and artifact id, then one by one through a string search for those
 * the batch did not return. Enriched results are written into the project's dependency cache. A
 * timeout flag, reset on each decorate call, is set by fallback searches and logged afterwards.
 */
package com.intellij.dependencyAnalysis.jvm

import com.intellij.dependencyAnalysis.core.model.Dependency
import com.intellij.dependencyAnalysis.core.model.ProcessingDependency
import com.intellij.dependencyAnalysis.core.utils.dependencyCache
import com.intellij.openapi.module.Module
import com.jetbrains.themis.areDetected
import java.time.Duration
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.time.withTimeoutOrNull
import org.jetbrains.idea.packagesearch.api.PackageSearchApiClientService
import org.jetbrains.packagesearch.api.v3.ApiMavenPackage

class CollectInformationFromPackageSearch<T> internal constructor(
  process: ProcessingDependency<T>,
  private val api: PackageSearchApiClientService?
) : Collector<T>(process) {
  /**
   * Set to true by any fallback search that times out and only reset at the start of decorate, so
   * one slow lookup marks the whole run.
   */
  private var packageSearchIsNotWorking = false

  override suspend fun decorate(module: Module, dependencies: List<T>): List<Dependency> {
    val mapCacheDependency = module.project.dependencyCache
    packageSearchIsNotWorking = false
    // Without an API client the base result is returned with no lookups.
    if (api == null) return super.decorate(module, dependencies)
    return updateInformation(api, super.decorate(module, dependencies), mapCacheDependency)
  }

  private suspend fun updateInformation(
    api: PackageSearchApiClientService,
    moduleDependency: List<Dependency>,
    mapCacheDependency: ConcurrentHashMap<String, Dependency>
  ): List<Dependency> {
    val result = runCatching {
      LOG.debug("Start search license with package search")
      // only dependencies without a detected license or homepage are looked up
      val (noData, withData) = moduleDependency.partition {
        !areDetected(it.licenses) || it.homepageUrl == ""
      }
      val updatedDependencies = updateModuleDependencies(api, noData)
      // Keyed by standardFullName, so an entry already in the cache under the same name is
      // overwritten.
      mapCacheDependency.putAll(updatedDependencies.associateBy { it.standardFullName })
      if (packageSearchIsNotWorking) {
        LOG.info("Package search service timeout")
      }
      // Looked-up dependencies come first in the result, followed by those that already had data.
      updatedDependencies + withData
    }

    // On any exception but cancellation the input list is returned unchanged.
    return result.getOrElse {
      // Cancellation is rethrown so that cancelling the coroutine is not treated as an ordinary
      // lookup failure.
      if (it is CancellationException) throw it
      LOG.info("Package search error", it)
      moduleDependency
    }
  }

  internal suspend fun suggestPackageToUpdateDependency(
    api: PackageSearchApiClientService,
    dependency: Dependency
  ): Dependency {
    val (groupId, artifactId) = dependency.run { getGroupId() to getArtifactId() }
    val packages = withTimeoutOrNull(Duration.ofSeconds(10)) {
      api.searchByString("$groupId:$artifactId")
    }
    // A null result means the 10-second timeout expired.
    if (packages == null) {
      packageSearchIsNotWorking = true
      return dependency
    }
    if (packages.isEmpty()) return dependency
    // When no package has a matching artifactId, amp is null and is still passed to
    // updateWithPackageSearch.
    val amp = packages.find { it.artifactId == artifactId }
    return dependency.updateWithPackageSearch(amp)
  }

  private suspend fun updateModuleDependencies(api: PackageSearchApiClientService,
                                       moduleDependency: List<Dependency>): List<Dependency> {
    // Dependencies sharing a Package Search name collapse into one entry, and the last one wins.
    val namesDependency = moduleDependency.associateBy { it.getPackageSearchName() }
    val fetchedDependencies = findLicenseWithPackageSearch(api, namesDependency.keys.toList()).associateBy {
      "${it.groupId}:${it.artifactId}"
    }

    return coroutineScope {
      namesDependency.values.map {
        val name = it.getPackageSearchName()
        // Fallback searches run concurrently, one per dependency the batch did not return.
        async {
          val amp = fetchedDependencies[name]
          if (amp != null) it.updateWithPackageSearch(amp)
          else suggestPackageToUpdateDependency(api, it)
        }
      }.awaitAll()
    }
  }

  /**
   * Ids are requested in chunks of 25, so 60 names take 3 requests (25, 25 and 10); only Maven
   * packages are kept.
   */
  private suspend fun findLicenseWithPackageSearch(
    api: PackageSearchApiClientService,
    queryLibraries: List<String>
  ) =
    queryLibraries.asSequence().chunked(25).asFlow()
      .map { dependenciesToFetch -> api.client.getPackageInfoByIds(dependenciesToFetch.toSet()).values }
      .catch {
        val name = this::class.run { qualifiedName ?: simpleName ?: this }
        LOG.debug("${name}#fetchedPackages", it)
        // A failed request contributes an empty list, and the flow ends there, so later chunks are
        // not requested.
        emit(emptyList())
      }
      .toList()
      .flatten().filterIsInstance<ApiMavenPackage>()
}
