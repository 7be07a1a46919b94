package com.intellij.dependencyAnalysis.jvm

import com.intellij.dependencyAnalysis.core.model.CacheWrapper
import com.intellij.dependencyAnalysis.core.utils.relative
import com.intellij.openapi.module.Module
import com.intellij.openapi.roots.DependencyScope
import com.intellij.openapi.roots.LibraryOrderEntry
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.roots.OrderEntry
import com.intellij.openapi.roots.OrderRootType
import com.intellij.openapi.roots.libraries.Library
import com.intellij.openapi.util.io.NioFiles
import com.jetbrains.themis.Detector
import com.jetbrains.themis.License
import java.nio.file.Path

suspend fun getLicenseFromHeader(fileText: String, path: String? = null): List<License> {
  val header = getHeader(fileText)
  // Keyed by header text, so files sharing a header run detection only once.
  val licenses = CacheWrapper.mapCacheLicense.getOrPut(header) { Detector.detectLicenses(header, path) }
  // cached licenses are shared, so every caller gets fresh copies
  return if (path != null) {
    licenses.map { it.copy(path = path, locations = mutableSetOf()) }
  }
  else {
    licenses.map { it.copy(locations = mutableSetOf()) }
  }
}

private fun getHeader(fileText: String): String {
  // substringBefore and substringAfter return the whole text when a delimiter is missing, so a
  // result equal to fileText means no block comment was found.
  var header = fileText.substringBefore("*/").substringAfter("/*")
  if (header != "" && header != fileText) {
    return header
  }
  // Without a block comment, the text before the first package or import keyword is the header; if
  // neither gives a non-empty prefix, the whole file is used.
  val separators = arrayOf("package ", "import ")
  for (separator in separators) {
    header = fileText.substringBefore(separator)
    if (header != "" && header != fileText) {
      return header
    }
  }
  return fileText
}

fun Path.createDirectories(): Path = NioFiles.createDirectories(this)

fun Module.getLibrary(): List<Library> {
  val moduleLibraries = mutableListOf<Library>()

  ModuleRootManager.getInstance(this).orderEntries.forEach { entry: OrderEntry ->
    if (entry is LibraryOrderEntry
        && entry.scope != DependencyScope.TEST
        && entry.library != null) {
      moduleLibraries.add(entry.library!!)
    }
  }

  return moduleLibraries
}

/**
 * return path to jar type or relative to root if root is indicated
 */
fun Library.getClassesPath(projectPath: String? = null): List<String> {
  return try {
    // Jar roots end in "!/". first() throws when there are no class roots, which makes the result
    // a single empty path.
    val path = this.getFiles(OrderRootType.CLASSES).first().path.removeSuffix("!/")
    listOf(projectPath?.let { it.relative(path) } ?: path)
  }
  catch (t: Throwable) {
    listOf("")
  }
}
