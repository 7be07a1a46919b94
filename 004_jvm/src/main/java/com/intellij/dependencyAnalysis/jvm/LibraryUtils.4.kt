package com.intellij.dependencyAnalysis.jvm

import com.intellij.dependencyAnalysis.core.model.CacheWrapper
import com.intellij.dependencyAnalysis.core.utils.getNoneLicense
import com.intellij.jarFinder.InternetAttachSourceProvider
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.OrderRootType
import com.intellij.openapi.roots.libraries.Library
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.JarFileSystem
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.io.HttpRequests
import com.jetbrains.themis.Detector
import com.jetbrains.themis.License
import com.jetbrains.themis.areDetected
import com.jetbrains.themis.detectLicensesFromUrl
import java.io.File
import java.nio.file.Path
import java.nio.file.Paths

/**
 * The trailing "?" makes the whole pattern optional, so it also matches an empty name.
 */
private val licensePattern = "(LICENSE.*|LICENCE.*)?".toRegex(RegexOption.IGNORE_CASE)

suspend fun Library.getLicenseFromSourcePath(projectPath: Path, project: Project): List<License> {
  val sourceRoots = getFiles(OrderRootType.SOURCES)
  if (sourceRoots.isEmpty()) {
    return getNoneLicense()
  } else {
    var licenses = getNoneLicense()
    val path = sourceRoots.first().path
    val file = Paths.get(path)
    val sourceFolderPath = file.parent
    if (projectPath.relativize(sourceFolderPath).toString() != "") {
      // sources folder is not the project root itself
      licenses = CacheWrapper.detectLicensesFromFolder(sourceFolderPath, projectPath, licensePattern)
    }
    if (!licenses.areDetected()) {
      // no license file found in the sources folder, look for a license in the source files
      licenses = findLicenseInSourceCode(sourceRoots.first(), projectPath, project)
    }

    if (licenses.areDetected()) {
      return licenses
    }

    // When folder and source scans find nothing, the pom file is the last fallback.
    return findInPomFile(sourceRoots.first(), licensesAreDetected = false).licenseSet.toList()
  }
}

suspend fun getLicenseFromUrl(licenseItem: String, path: String?): List<License> {
  // The URL is fetched only when nothing is detected from the given text.
  val detected = Detector.detectLicenses(licenseItem, path)
  if (detected.areDetected()) {
    return detected
  }

  return Detector.detectLicensesFromUrl(licenseItem, path)
}

fun Library.searchSourceFiles(): VirtualFile? {
  val files = getFiles(OrderRootType.CLASSES)
  if (files.isEmpty()) {
    return null
  }
  val classesJar = files[0]
  val artifactId = this.getArtifactIdOriginal() ?: return null
  val version = this.getVersion()

  // Repositories are tried in this order; an exception from a searcher counts as not found, and
  // the next one is tried.
  @Suppress("UnstableApiUsage")
  val artifactUrl = listOf(MavenCentral(), SonatypeSource()).firstNotNullOfOrNull { searcher ->
    runCatching {
      searcher.findJar(EmptyProgressIndicator(), artifactId, version, classesJar)
    }.getOrNull()
  } ?: return null

  // Any failure, including a failed download, yields null.
  try {
    val libSourceDir = InternetAttachSourceProvider.getLibrarySourceDir()
    val sourceFile = File(libSourceDir, classesJar.nameWithoutExtension + "-sources.jar")
    val tmpDownload = FileUtil.createTempFile(libSourceDir, "download.", ".tmp", false, false)
    HttpRequests.request(artifactUrl).saveToFile(tmpDownload, EmptyProgressIndicator())
    // An existing sources jar is reused and the fresh download is left in place; a failed rename
    // yields null.
    if (sourceFile.exists() || tmpDownload.renameTo(sourceFile)) {
      val srcFile = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(sourceFile) ?: return null
      return JarFileSystem.getInstance().getJarRootForLocalFile(srcFile)
    }
  } catch (ignore: Throwable) {
  }
  return null
}

suspend fun findLicenseInSourceCode(rootFile: VirtualFile, projectPath: Path, project: Project): List<License> {
  val childListToProcess = rootFile.children.toMutableList()
  var detectionFileCount = 0

  while (childListToProcess.isNotEmpty()) {
    // Taking from the end makes this a depth-first walk: a directory's children are handled before
    // its earlier siblings.
    val childrenFile = childListToProcess.removeAt(childListToProcess.lastIndex)
    if (!childrenFile.isDirectory) {
      val license = checkSourceFileContainsLicense(childrenFile, projectPath, project)
      if (license != null) {
        // A non-null result with no detected license neither counts as a miss nor stops the walk.
        if (license.areDetected()) {
          return license
        }
      } else {
        detectionFileCount++

        // give up after 5 files in a row without license information
        if (detectionFileCount < 5) {
          continue
        }

        return getNoneLicense()
      }

      continue
    } else {
      childListToProcess.addAll(childrenFile.children)
      // The miss counter restarts whenever a directory is expanded, so the limit counts files
      // without license information since the last expansion.
      detectionFileCount = 0
    }
  }

  return getNoneLicense()
}
