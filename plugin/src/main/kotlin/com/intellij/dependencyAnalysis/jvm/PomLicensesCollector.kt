/*
 * Fills in licenses for JVM dependencies that the base collector left undetected by reading their
 * POM files. Each such dependency is handled concurrently. Its POM parent chain is walked from its
 * own coordinates, asking the local Maven repository finder first and Maven Central second. The
 * walk stops at the first POM whose license elements or comments give detected licenses. The
 * result, even an empty one, is stored in a shared artifact cache under every coordinate visited,
 * so later lookups of any of them return early.
 */
package com.intellij.dependencyAnalysis.jvm

import com.intellij.dependencyAnalysis.core.model.CacheWrapper
import com.intellij.dependencyAnalysis.core.model.Dependency
import com.intellij.dependencyAnalysis.core.model.ProcessingDependency
import com.intellij.dependencyAnalysis.core.model.withCache
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.JDOMUtil
import com.jetbrains.themis.Detector
import com.jetbrains.themis.License
import com.jetbrains.themis.areDetected
import java.io.Reader
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import org.jetbrains.idea.maven.model.MavenId
import org.jetbrains.idea.maven.project.MavenProjectsManager

/**
 * Collects POM license data for JVM dependencies.
 *
 * The collector first attempts to find the POM in the local Maven repository and
 * falls back to Maven Central when it is not found locally.
 */
class PomLicensesCollector<T>(
  project: Project,
  process: ProcessingDependency<T>
) : Collector<T>(process) {
  /**
   * Lazy, so the Maven projects manager is queried only on first use; the !! throws if the
   * repository path is null.
   */
  private val finders by lazy {
    val localRepositoryPath = MavenProjectsManager.getInstance(project).repositoryPath
    listOf(
      LocalRepoPomFinder(localRepositoryPath!!),
      RemoteRepoPomFinder.mavenCentralFinder
    )
  }

  override suspend fun decorate(module: Module, dependencies: List<T>): List<Dependency> {
    val decoratedDependencies = super.decorate(module, dependencies)
    // In unit test mode the POM lookup is skipped and the base results come back unchanged.
    if (ApplicationManager.getApplication().isUnitTestMode) return decoratedDependencies
    val withoutLicenseData = decoratedDependencies.filter { !it.licenses.areDetected() }
    val licenseResults = coroutineScope {
      withoutLicenseData.map { dependency ->
        async { dependency to obtainLicensesWithCaching(dependency) }
      }.awaitAll()
    }
    for ((dependency, licenses) in licenseResults) {
      // An empty result leaves the dependency's existing license value untouched.
      if (licenses.isNotEmpty()) {
        dependency.licenses = licenses
      }
    }
    return decoratedDependencies
  }

  /**
   * Resolves licenses for [dependency], storing the result in [CacheWrapper.mavenArtifactsCache]
   * for every artifact visited in the POM hierarchy.
   */
  private suspend fun obtainLicensesWithCaching(dependency: Dependency): List<License> {
    val (collectedLicenses, mavenIds) = traversePomHierarchyWithCaching(
      MavenId(dependency.getGroupId(), dependency.getArtifactId(), dependency.originalVersion)
    )
    // Empty results are cached too, so a POM lookup that found nothing is not repeated for any
    // visited coordinate.
    mavenIds.forEach {
      CacheWrapper.mavenArtifactsCache[it.key] = collectedLicenses
    }
    return collectedLicenses
  }

  /**
   * Traverses the POM hierarchy until licenses are found, no further parents are available
   * or the depth limit is reached.
   */
  private suspend fun traversePomHierarchyWithCaching(mavenId: MavenId): Pair<List<License>, List<MavenId>> {
    var currentMavenId: MavenId = mavenId
    val mavenIds: MutableList<MavenId> = arrayListOf()
    var depth = 0
    while (true) {
      // On a cache hit the cached list comes back with the ids visited so far, and the caller
      // caches those ids under the same list.
      CacheWrapper.mavenArtifactsCache[currentMavenId.key]?.let {
        return it to mavenIds
      }

      mavenIds.add(currentMavenId)
      val pomMavenId = currentMavenId
      // The first finder giving a non-null result wins; if no finder finds the POM, the walk ends
      // with no licenses.
      val licenses = finders.firstNotNullOfOrNull { finder ->
        finder.findPomFile(pomMavenId) { extractPomLicenseData(it) }
      } ?: return emptyList<License>() to mavenIds

      val licenseSet = LicenseSet()
      if (licenses.licenses.isNotEmpty()) {
        // License elements come first and are kept only if at least one license is detected.
        licenses.detectLicenses().takeIf { it.any(License::isDetected) }?.let { licenseSet += it }
      }

      if (licenseSet.areDetected()) return licenseSet.toList() to mavenIds

      // Comments are tried in order, and only the first one that yields detected licenses is
      // added.
      licenses.comments
        .map { withCache(it, detectFrom = Detector::detectLicenses) }
        .firstOrNull(List<License>::areDetected)?.let { licenseSet += it }

      if (licenseSet.areDetected()) return licenseSet.toList() to mavenIds

      currentMavenId = licenses.parentMavenId ?: return emptyList<License>() to mavenIds
      // Depth is checked after a parent is found: with the default 5, the walk stops once depth
      // reaches 6, so at most seven POMs are read.
      if (depth > MAX_PARENT_CHECK_DEPTH) return emptyList<License>() to mavenIds
      depth++
    }
  }
}

/**
 * A value that is not an integer makes toInt throw when this is initialized.
 */
internal val MAX_PARENT_CHECK_DEPTH = System.getProperty("qodana.maven.licenses.depth.check", "5").toInt()

@Suppress("SpellCheckingInspection")
internal fun extractPomLicenseData(reader: Reader): PomLicenses {
  val text = reader.readText()
  val document = JDOMUtil.load(text)

  val licensesNode = document.getChild("licenses", document.namespace)
  // License entries with neither a name nor a url are dropped; both are looked up in the root
  // element's namespace.
  val licenses = licensesNode?.getChildren("license", licensesNode.namespace)?.mapNotNull { licenseElement ->
    val name = licenseElement.getChildText("name", document.namespace)
    val url = licenseElement.getChildText("url", document.namespace)
    if (name != null || url != null) {
      PomLicense(name, url)
    }
    else null
  }
  ?: emptyList()

  val comments = extractComments(text)

  val parentNode = document.getChild("parent", document.namespace)
  if (parentNode != null) {
    val groupId = parentNode.getChildText("groupId", parentNode.namespace)
    val artifactId = parentNode.getChildText("artifactId", parentNode.namespace)
    val version = parentNode.getChildText("version", parentNode.namespace)
    // A parent missing any coordinate counts as no parent, which ends the walk.
    if (groupId != null && artifactId != null && version != null) {
      return PomLicenses(licenses, MavenId(groupId, artifactId, version), comments)
    }
  }

  return PomLicenses(licenses, null, comments)
}
