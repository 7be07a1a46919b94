/*
 * Turns a POM license entry into detected licenses, from its name first and its URL as a fallback,
 * each lookup cached per string through withCache.
 */
package com.intellij.dependencyAnalysis.jvm

import com.intellij.dependencyAnalysis.core.model.withCache
import com.jetbrains.themis.Detector
import com.jetbrains.themis.License
import com.jetbrains.themis.areDetected

data class PomLicense(
  val name: String?,
  val url: String?,
) {
  suspend fun detectLicense(): List<License> {
    var licenses: List<License> = emptyList()
    if (name != null) {
      licenses = withCache(name, null) { licenseItem, path -> Detector.detectLicenses(licenseItem, path) }
    }
    // With no URL, the name result stands even if nothing was detected.
    if (url == null) return licenses
    // The URL is only consulted when nothing was detected, or a GPL license was detected without any exception clause
    if (areDetected(licenses) && (!licenses.any { license -> license.key.startsWith("GPL-") } ||
                                  !licenses.all { license -> !license.key.lowercase().contains("exception") })) {
      return licenses
    }
    // URL licenses count only if detected; their GPL keys are dropped and the rest appended, so
    // GPL keys come only from the name.
    licenses = withCache(url, null) { licenseItem, path -> getLicenseFromUrl(licenseItem, path) }
      .takeIf { areDetected(it) }
      ?.let { license -> licenses + license.filterNot { it.key.startsWith("GPL-") } } ?: licenses
    return licenses
  }
}
