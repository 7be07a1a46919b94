/*
 * Resolves the licenses of a package dependency by trying sources in a fixed order: declared
 * license strings, the package folder, PyPI egg-info and dist-info folders, the npm package.json,
 * and then the homepage and repository URLs. Each step returns as soon as areDetected accepts its
 * result. String and URL detections go through detectLicenseItem, which memoizes results in
 * CacheWrapper.mapCacheLicense and re-stamps the source path on the returned copies.
 */
package com.intellij.dependencyAnalysis.core.model

import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.intellij.dependencyAnalysis.core.utils.getNoneLicense
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.jetbrains.themis.Detector
import com.jetbrains.themis.License
import com.jetbrains.themis.areDetected
import com.jetbrains.themis.detectLicensesFromUrl
import java.nio.file.Paths

fun getProprietaryText(): String = "Qodana didn't find a license in your project, that's why the project license is considered to be proprietary. Proprietary license rules are applied for dependency license compatibility checks."

/**
 * The !! throws if the detector has no "PROPRIETARY-LICENSE" entry.
 */
fun getProprietaryLicense(detector: Detector): License {
    val proprietary = detector.allLicenses["PROPRIETARY-LICENSE"]!!
    return proprietary.copy(
        text = getProprietaryText(),
        url = null
    )
}

/**
 * Any exception thrown during the search, including one from a detector or JSON parsing, is caught
 * by runCatching and replaced with the none license. The "NO_PATH" value skips the folder-based
 * steps.
 */
suspend fun PackageDependency.getLicense(type: DependencyManager) : List<License> =
    kotlin.runCatching {
        // For npm packages with a real folder, declared license strings are attributed to that
        // folder's package.json; otherwise they have no source path.
        val packageJsonPath = if (path != "NO_PATH" && type == DependencyManager.npm) "$path/package.json" else null
        var licenses: List<License> = getNoneLicense()

        if (!license.isNullOrEmpty()) {
            // Each declared item is detected on its own and the results are concatenated, so two
            // items that each match one license give two entries.
            licenses = license!!.map { item ->
                detectLicenseItem(item, packageJsonPath) { licenseItem, source -> Detector.detectLicenses(licenseItem, source) }
            }.flatten()
            if (areDetected(licenses)) return licenses
        }

        if (path != "NO_PATH") {
            licenses = CacheWrapper.detectLicensesFromFolder(path)
            if (areDetected(licenses)) return licenses
        }

        if (type == DependencyManager.PyPi && path != "NO_PATH") {
            // For example, path "lib/foo" with version "1.2" checks "lib/foo-1.2.egg-info" first
            // and then "lib/foo-1.2.dist-info".
            licenses = CacheWrapper.detectLicensesFromFolder("$path-${version}.egg-info")
            if (areDetected(licenses)) return licenses

            licenses = CacheWrapper.detectLicensesFromFolder("$path-${version}.dist-info")
            if (areDetected(licenses)) return licenses
        }

        if (type == DependencyManager.npm) {
            licenses = detectLicensesFromPackageJson(path)
            if (areDetected(licenses)) return licenses
        }

        homepage?.let {
            licenses = detectLicensesFromUrl(it)
            if (areDetected(licenses)) return licenses
        }

        repository?.let {
            licenses = detectLicensesFromUrl(
                it.replace("git://", "https://")
                    .removeSuffix(".git")
            )
            if (areDetected(licenses)) return licenses
        }
        // When nothing is detected, the result of the last attempted step is returned.
        licenses
    }.getOrElse { getNoneLicense() }

// Looks up the item in the shared license cache, running the detection on a miss.
private suspend fun detectLicenseItem(
    item: String?,
    path: String?,
    detect: suspend (String, String?) -> List<License>
): List<License> {
    if (item == null) return getNoneLicense()
    // The cache key is only the item, so a hit reuses a result from another path; withSource then
    // replaces that path.
    val licenses = CacheWrapper.mapCacheLicense.getOrPut(item) { detect(item, path) }
    return licenses.withSource(path)
}

private fun List<License>.withSource(path: String?) = map {
    // With a null path, the path stored in the cached entry is kept. The paths set
    // is always reset to an empty set.
    if (path != null) {
        it.copy(
            path = path,
            paths = linkedSetOf()
        )
    } else {
        it.copy(
            paths = linkedSetOf()
        )
    }
}

private suspend fun detectLicensesFromPackageJson(path: String): List<License> {
    val packageJson = VirtualFileManager.getInstance()
        .findFileByNioPath(Paths.get("$path/package.json"))
        ?: return getNoneLicense()
    val pkgJsonData = parseJson(packageJson)
    kotlin.runCatching {
        // A missing or non-string "license" field throws here and falls through to the none
        // license.
        return detectLicenseItem(pkgJsonData.asJsonObject.get("license").asString, packageJson.path) { licenseItem, source ->
            Detector.detectLicenses(licenseItem, source)
        }
    }
    return getNoneLicense()
}

private fun parseJson(pkgJson: VirtualFile): JsonElement {
    val text = VfsUtilCore.loadText(pkgJson)
    return JsonParser.parseString(text)
}

private suspend fun detectLicensesFromUrl(url: String): List<License> {
    val paths = listOf(
        "LICENCE",
        "LICENCE.txt",
        "LICENSE",
        "LICENSE.txt"
    )
    for (path in paths) {
        val link = "$url/blob/master/$path"
        val licenses = detectLicenseItem(link, null) { licenseItem, source ->
            Detector.detectLicensesFromUrl(licenseItem, source)
        }
        if (areDetected(licenses)) return licenses
    }
    return getNoneLicense()
}
