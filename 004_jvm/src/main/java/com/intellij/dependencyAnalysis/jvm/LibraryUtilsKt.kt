package com.intellij.dependencyAnalysis.jvm

import com.intellij.dependencyAnalysis.core.model.CacheWrapper
import com.intellij.dependencyAnalysis.core.utils.getNoneLicense
import com.jetbrains.themis.Detector
import com.jetbrains.themis.License
import com.jetbrains.themis.areDetected
import com.jetbrains.themis.detectLicensesFromUrl
import java.util.LinkedHashSet
import org.jetbrains.packagesearch.api.v3.LicenseFile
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
  }?.map { it.copy(dependencies = LinkedHashSet()) }?.takeIf { it.areDetected() }?.let { return it }

  url?.let { url ->
    CacheWrapper.mapCacheLicense[url]
      ?: Detector.detectLicensesFromUrl(url, null)
        .let { actualLicense -> CacheWrapper.mapCacheLicense.putIfAbsent(url, actualLicense) ?: actualLicense }
  }?.map { it.copy(dependencies = LinkedHashSet()) }?.takeIf { it.areDetected() }?.let { return it }

  // Other license files stop after name and url.
  if (this !is ScmLicenseFile) {
    return getNoneLicense()
  }
  spdxId?.let { spdxId ->
    CacheWrapper.mapCacheLicense[spdxId]
      ?: Detector.detectLicenses(spdxId, null)
        .let { actualLicense -> CacheWrapper.mapCacheLicense.putIfAbsent(spdxId, actualLicense) ?: actualLicense }
  }?.map { it.copy(dependencies = LinkedHashSet()) }?.takeIf { it.areDetected() }?.let { return it }

  key?.let { key ->
    CacheWrapper.mapCacheLicense[key]
      ?: Detector.detectLicenses(key, null)
        .let { actualLicense -> CacheWrapper.mapCacheLicense.putIfAbsent(key, actualLicense) ?: actualLicense }
  }?.map { it.copy(dependencies = LinkedHashSet()) }?.takeIf { it.areDetected() }?.let { return it }

  // Unlike earlier steps, this result is returned even when nothing was detected. Only a null
  // htmlUrl gives the none license.
  return htmlUrl?.let { htmlUrl ->
    CacheWrapper.mapCacheLicense[htmlUrl]
      ?: Detector.detectLicensesFromUrl(htmlUrl, null)
        .let { actualLicense -> CacheWrapper.mapCacheLicense.putIfAbsent(htmlUrl, actualLicense) ?: actualLicense }
  }?.map { it.copy(dependencies = LinkedHashSet()) } ?: getNoneLicense()
}
