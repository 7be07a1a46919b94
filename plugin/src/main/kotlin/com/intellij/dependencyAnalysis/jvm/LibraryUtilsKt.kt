package com.intellij.dependencyAnalysis.jvm

import com.intellij.dependencyAnalysis.core.model.CacheWrapper
import com.intellij.dependencyAnalysis.core.model.Dependency
import com.intellij.dependencyAnalysis.core.model.Supplier
import com.intellij.dependencyAnalysis.core.utils.getNoneLicense
import com.intellij.dependencyAnalysis.core.utils.isNone
import com.intellij.dependencyAnalysis.core.utils.noneLicense
import com.intellij.dependencyAnalysis.core.utils.path
import com.intellij.openapi.module.Module
import com.intellij.openapi.roots.libraries.Library
import com.jetbrains.themis.Detector
import com.jetbrains.themis.License
import com.jetbrains.themis.areDetected
import com.jetbrains.themis.detectLicensesFromUrl
import java.util.LinkedHashSet
import org.apache.maven.model.Developer
import org.apache.maven.model.Model
import org.jetbrains.packagesearch.api.v3.ApiMavenPackage
import org.jetbrains.packagesearch.api.v3.LicenseFile
import org.jetbrains.packagesearch.api.v3.Licenses
import org.jetbrains.packagesearch.api.v3.PomLicenseFile
import org.jetbrains.packagesearch.api.v3.ScmLicenseFile

// Cached licenses are copied with a fresh set so callers never share the cached instances' sets
suspend fun LicenseFile.toLicense(): List<License> {
  // Each field is tried in turn and the first detected result wins, so name outranks url. If two
  // callers miss the cache at once, putIfAbsent keeps the first stored list and both return it.
  // Undetected results are cached too, so the next field is tried without detecting again.
  name?.let { name ->
    CacheWrapper.mapCacheLicense[name]
      ?: Detector.detectLicenses(name, null)
        .let { actualLicense -> CacheWrapper.mapCacheLicense.putIfAbsent(name, actualLicense) ?: actualLicense }
  }?.map { it.copy(paths = LinkedHashSet()) }?.takeIf { it.areDetected() }?.let { return it }

  url?.let { url ->
    CacheWrapper.mapCacheLicense[url]
      ?: Detector.detectLicensesFromUrl(url, null)
        .let { actualLicense -> CacheWrapper.mapCacheLicense.putIfAbsent(url, actualLicense) ?: actualLicense }
  }?.map { it.copy(paths = LinkedHashSet()) }?.takeIf { it.areDetected() }?.let { return it }

  // Other license files stop after name and url.
  if (this !is ScmLicenseFile) {
    return getNoneLicense()
  }
  spdxId?.let { spdxId ->
    CacheWrapper.mapCacheLicense[spdxId]
      ?: Detector.detectLicenses(spdxId, null)
        .let { actualLicense -> CacheWrapper.mapCacheLicense.putIfAbsent(spdxId, actualLicense) ?: actualLicense }
  }?.map { it.copy(paths = LinkedHashSet()) }?.takeIf { it.areDetected() }?.let { return it }

  key?.let { key ->
    CacheWrapper.mapCacheLicense[key]
      ?: Detector.detectLicenses(key, null)
        .let { actualLicense -> CacheWrapper.mapCacheLicense.putIfAbsent(key, actualLicense) ?: actualLicense }
  }?.map { it.copy(paths = LinkedHashSet()) }?.takeIf { it.areDetected() }?.let { return it }

  // Unlike earlier steps, this result is returned even when nothing was detected. Only a null
  // htmlUrl gives the none license.
  return htmlUrl?.let { htmlUrl ->
    CacheWrapper.mapCacheLicense[htmlUrl]
      ?: Detector.detectLicensesFromUrl(htmlUrl, null)
        .let { actualLicense -> CacheWrapper.mapCacheLicense.putIfAbsent(htmlUrl, actualLicense) ?: actualLicense }
  }?.map { it.copy(paths = LinkedHashSet()) } ?: getNoneLicense()
}

/**
 * Throws if getArtifactId() returns null. Without info, the supplier, homepage and licenses fall
 * back to empty values and noneLicense.
 */
fun Library.toDependency(info: InfoLibrary?, module: Module): Dependency {
    return Dependency(
        id = getPackageSearchName().toString(),
        name = getArtifactId()!!,
        originalVersion = getOriginalVersion(),
        module = module.name,
        type = getDependencyType(),
        paths = getClassesPath(module.project.path.toString()),
        supplier = info?.supplier ?: Supplier(),
        homepageUrl = info?.homePageUrlLibrary ?: "",
        licenses = info?.licenseSet?.toList() ?: noneLicense,
        dependencies = emptyList()
    )
}

suspend fun Licenses<PomLicenseFile>.toLicenses(): List<License> {
    // The main license comes first, so distinctBy, which keeps the first entry per key, prefers it
    // over a duplicate among the other licenses. None licenses are dropped.
    val licenses = listOfNotNull(mainLicense).plus(otherLicenses).flatMap { file -> file.toLicense() }
        .distinctBy(License::key)
        .filterNot(License::isNone)
    // An empty result becomes noneLicense, so callers never get an empty list.
    return licenses.ifEmpty { noneLicense }
}

suspend fun Dependency.updateWithPackageSearch(data: ApiMavenPackage?): Dependency = copy(
    supplier = getSupplierFromPackageSearch(this, data),
    // An SCM entry without a URL yields no homepage; the other sources are used only when there is no SCM entry.
    homepageUrl = data?.scm?.url ?: data?.scm.let { scm ->
        if (scm != null) scm.url.orEmpty()
        else data?.authors?.firstNotNullOfOrNull { it.orgUrl } ?: homepageUrl
    },
    licenses = getLicensesFromPackageSearch(this, data)
)

fun Model.toSupplier(): Supplier {
    // Developer names are used only when the organization name is null, not when it is blank.
    val org = this.organization?.name
        ?: this.developers?.asSequence()
            ?.mapNotNull(Developer::getName)
            ?.filter(String::isNotBlank)
            ?.map(Supplier.Suppliers::toSupplier)
            ?.distinct()
            ?.joinToString()

    val organizationName = org?.takeIf(String::isNotBlank)?.let { "Organization: $it" }

    // Null when there are no developers or every email is missing or blank.
    val authorName = this.developers?.asSequence()
        ?.mapNotNull(Developer::getEmail)
        ?.distinct()
        ?.joinToString()
        ?.takeIf(String::isNotBlank)
        ?.let { "Person: $it" }

    val description = this.description?.let(Supplier.Suppliers::toSupplier)

    return Supplier(organizationName, authorName, description)
}
