package com.intellij.dependencyAnalysis.core.model

import com.intellij.dependencyAnalysis.core.utils.getNoneLicense
import com.jetbrains.themis.License

suspend inline fun withCache(
  licenseItem: String?,
  detectFrom: suspend (root: String?, path: String?) -> List<License>,
  path: String? = null,
): List<License> {
  // A null item skips the cache entirely.
  if (licenseItem == null) return getNoneLicense()
  // Detection runs once per licenseItem. A cached result keeps the path from the first call.
  val licenses = CacheWrapper.mapCacheLicense.getOrPut(licenseItem) {
    detectFrom(licenseItem, path)
  }
  // every copy gets its own set so callers don't share the cached instance's one
  return if (path != null)
    // Copies take the caller's path, overriding the cached one.
    licenses.map { it.copy(path = path, usages = mutableSetOf()) }
  else
    licenses.map { it.copy(usages = mutableSetOf()) }
}
