/*
 * Detects licenses from license files and caches the results in a process-wide map keyed by the
 * full license text, so identical texts in different places are detected once.
 * detectLicensesFromFolder picks files directly inside a folder by name pattern, detects each one
 * concurrently and merges the results. withCache exposes the same cache to callers that bring
 * their own detection function. Returned licenses are copies with fresh paths sets, and
 * License("NONE") stands in when nothing is found.
 */
package com.intellij.dependencyAnalysis.core.model

import com.intellij.dependencyAnalysis.core.utils.getNoneLicense
import com.jetbrains.themis.Detector
import com.jetbrains.themis.License
import com.jetbrains.themis.licenseFileNamePattern
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.qodana.staticAnalysis.staticAnalysisDispatchers

object CacheWrapper {
    /**
     * Keyed by license text rather than by path, and shared by detectLicensesFromFile and
     * withCache. The shown code never removes entries.
     */
    val mapCacheLicense = ConcurrentHashMap<String, List<License>>()

    private suspend fun detectLicensesFromFile(
        file: File,
        basePath: Path? = null,
    ): List<License> {
        // A missing file yields a single NONE license instead of an error. Reading happens on the
        // IO dispatcher.
        val licenseItem = withContext(staticAnalysisDispatchers.IO) { if (!file.exists()) null else file.readText() } ?: return listOf(License("NONE"))
        val path = file.path
        // Detection results are cached by the license text
        val licenses =
            mapCacheLicense.getOrPut(licenseItem) {
                Detector.detectLicenses(licenseItem, path)
            }
        return if (path != null) {
            // Each copy carries this file's path and its own empty paths set.
            licenses.map { it.copy(path = path, paths = mutableSetOf()) }
        } else {
            licenses.map { it.copy(paths = mutableSetOf()) }
        }
    }

    val mavenArtifactsCache = ConcurrentHashMap<String, List<License>>()

    suspend fun detectLicensesFromFolder(
        folder: String,
        basePath: Path? = null,
    ): List<License> {
        // Converts the string to a Path and delegates to the Path overload.
        val path = File(folder).toPath()
        return detectLicensesFromFolder(path, basePath)
    }

    suspend fun detectLicensesFromFolder(
        folder: Path,
        basePath: Path? = null,
        fileNamePattern: Regex = licenseFileNamePattern,
    ): List<License> {
        if (!Files.exists(folder)) return listOf(License("NONE"))

        val licenses = ConcurrentHashMap<String, License>()

        // Walking to depth 1 visits the folder and its direct children only. Directories are
        // dropped, and use closes the walk stream.
        val files =
            withContext(staticAnalysisDispatchers.IO) { Files.walk(folder, 1) }
                .use { paths -> paths.filter { !Files.isDirectory(it) && it.fileName.toString().matches(fileNamePattern) }.toList() }

        // One coroutine per file. coroutineScope does not return until every job has been joined.
        coroutineScope {
            files
                .map { file ->
                    launch {
                        // Entries are keyed as relativePath#index. For example, two licenses found
                        // in LICENSE.txt become LICENSE.txt#0 and LICENSE.txt#1, so results never
                        // overwrite each other across files or within one file.
                        val relativePath = folder.relativize(file).toString()
                        detectLicensesFromFile(file.toFile(), basePath).forEachIndexed { index, license ->
                            licenses["$relativePath#$index"] = license
                        }
                    }
                }.forEach { it.join() }
        }

        // Yields NONE when the folder has no matching files or nothing was detected. Otherwise the
        // order of the values follows the map, not the files.
        return if (licenses.isNotEmpty()) {
            licenses.values.toList()
        } else {
            listOf(License("NONE"))
        }
    }
}

internal suspend inline fun withCache(
  licenseItem: String?,
  path: String? = null,
  detectFrom: suspend (root: String, path: String?) -> List<License>,
): List<License> {
  // A null license text skips the cache entirely.
  if (licenseItem == null) return getNoneLicense()
  val licenses = CacheWrapper.mapCacheLicense.getOrPut(licenseItem) {
    detectFrom(licenseItem, path)
  }
  // every copy gets its own set so callers don't share the cached instance's one
  return if (path != null)
    licenses.map { it.copy(path = path, paths = mutableSetOf()) }
  else
    licenses.map { it.copy(paths = mutableSetOf()) }
}
