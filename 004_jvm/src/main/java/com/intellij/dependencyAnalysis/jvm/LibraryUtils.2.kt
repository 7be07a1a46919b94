package com.intellij.dependencyAnalysis.jvm

import com.intellij.dependencyAnalysis.core.model.CacheWrapper
import com.intellij.dependencyAnalysis.core.utils.noneLicense
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileUtil
import com.jetbrains.themis.Detector
import com.jetbrains.themis.License

private val licensePattern = "(LICENSE.*|LICENCE.*)?".toRegex(RegexOption.IGNORE_CASE)
private fun findAllChildren(folder: VirtualFile, regex: Regex): List<VirtualFile>? {
  return folder.children?.filter { regex.matches(it.name) && !it.isDirectory }
}

private suspend fun findLicenseInVirtualFolderByRegex(
  folder: VirtualFile,
  regex: Regex,
): List<License>? {
  if (!folder.isDirectory) {
    return null
  }
  val children = findAllChildren(folder, regex)
  children ?: return null

  val destination = ArrayList<License>()

  children.forEach {
    val text = VirtualFileUtil.readText(it)
    val path = it.path
    if (text == null) {
      destination.addAll(noneLicense)
    } else {
      // The cache is keyed by the file text, so identical license texts are detected once. The
      // copies attach this file's path and an empty sources set instead of changing the cached
      // entries.
      val licenses = CacheWrapper.mapCacheLicense.getOrPut(text) { Detector.detectLicenses(text, path) }
      if (path != null) {
        destination.addAll(licenses.map { license -> license.copy(path = path, sources = mutableSetOf()) })
      } else {
        destination.addAll(licenses.map { license -> license.copy(sources = mutableSetOf()) })
      }
    }
  }
  return destination.toLicenseSet().toList()
}


/**
 * Find licenses in a dependency's output, first in the root folder and then in its subfolders.
 * Returns the first found list that contains a detected license; otherwise all found licenses with text.
 */
private suspend fun getLicenseFromClassesPath(rootFile: VirtualFile): List<License> {
  val licenseSet = mutableSetOf<License>()



  with(findLicenseInVirtualFolderByRegex(rootFile, licensePattern)) {
    val licenseList = this
    licenseList?.let {
      if (licenseList.any { it.isDetected }) return licenseList
      licenseSet.addAll(licenseList)
    }
  }

  val childListToProcess =
    rootFile.children
      .filter { it.isDirectory }
      .toMutableList()
  // Depth-first search, since removeLast takes the most recently added folder. The first folder
  // with a detected license ends the search.
  while (childListToProcess.isNotEmpty()) {
    val child = childListToProcess.removeLast()
    with(findLicenseInVirtualFolderByRegex(child, licensePattern)) {
      val licenseList = this
      licenseList?.let {
        if (licenseList.any { it.isDetected }) return licenseList
        licenseSet.addAll(licenseList)
      }
    }
    childListToProcess.addAll(child.children.filter { it.isDirectory })
  }

  // Only licenses that carry text are kept; if none remain, noneLicense is returned.
  return licenseSet.filter { it.text != null }.ifEmpty { noneLicense }
}

fun extractComments(xmlContent: String): List<String> {
  // The lazy match with DOT_MATCHES_ALL spans lines but stops at the first closing marker, so
  // "<!-- a --><!-- b -->" yields ["a", "b"].
  val commentPattern = "<!--(.*?)-->".toRegex(RegexOption.DOT_MATCHES_ALL)
  return commentPattern.findAll(xmlContent).map { it.groupValues[1].trim() }.toList()
}
