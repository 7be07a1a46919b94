package com.intellij.dependencyAnalysis.core.model

import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.intellij.dependencyAnalysis.core.model.CacheWrapper.detectLicensesFromFolder
import com.intellij.dependencyAnalysis.core.model.CacheWrapper.mapCacheLicense
import com.intellij.dependencyAnalysis.core.utils.noneLicense
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.jetbrains.themis.Detector
import com.jetbrains.themis.License
import com.jetbrains.themis.areDetected
import com.jetbrains.themis.detectLicensesFromUrl
import java.nio.file.Paths

fun getProprietaryText() = "Qodana didn't find a license in your project, that's why the project license is considered to be proprietary. Proprietary license rules are applied for dependency license compatibility checks."

fun Detector.getProprietaryLicense(): License {
    val license = allLicenses["PROPRIETARY-LICENSE"]!!
    return license.copy(text = getProprietaryText())
}

/**
 * Sources are tried in order, and the first that yields detected licenses wins: declared type or
 * URL, the package folder, PyPi egg-info/dist-info folders, npm package.json, homepage, then
 * repository. Any exception gives noneLicense.
 */
internal suspend fun PackageDependency.getLicense(type: DependencyManager): List<License> {
    return runCatching {
        // Only an npm dependency with a real path gets a package.json path, which is attached to
        // licenses found from declared entries.
        val pkgJson = if (path != "NO_PATH" && type == DependencyManager.npm) "$path/package.json" else null
        var detectedLicenses: List<License> = noneLicense
        if (!this.license.isNullOrEmpty()) {
            detectedLicenses = this.license.map { license ->
                val detectedFromType = license.type?.let {
                    // The cache is keyed by the raw type string; withPath works on copies, so
                    // cached entries keep their own path and sources.
                    mapCacheLicense.getOrPut(it) { Detector.detectLicenses(it, pkgJson) }
                        .withPath(pkgJson)
                } ?: noneLicense

                when {
                    // A declared URL is only consulted when that entry's type gave no detected
                    // license.
                    detectedFromType.areDetected() -> detectedFromType
                    else -> {
                        license.url?.let {
                            mapCacheLicense.getOrPut(it) { Detector.detectLicensesFromUrl(it, pkgJson) }
                                .withPath(pkgJson)
                        } ?: noneLicense
                    }
                }
            }.flatten()
            if (detectedLicenses.areDetected()) return@runCatching detectedLicenses
        }

        if (path != "NO_PATH") {
            detectedLicenses = detectLicensesFromFolder(path)
            if (detectedLicenses.areDetected()) return@runCatching detectedLicenses
        }

        if (type == DependencyManager.PyPi) {
            if (path != "NO_PATH") {
                // The metadata folders are named after path and version, e.g. "lib" and "1.0" give
                // "lib-1.0.egg-info".
                detectedLicenses = detectLicensesFromFolder("${path}-${version}.egg-info")
                if (detectedLicenses.areDetected()) return@runCatching detectedLicenses

                detectedLicenses = detectLicensesFromFolder("${path}-${version}.dist-info")
                if (detectedLicenses.areDetected()) return@runCatching detectedLicenses
            }
        }

        if (type == DependencyManager.npm) {
            detectedLicenses = detectLicensesFromPackageJson(path)
            if (detectedLicenses.areDetected()) return@runCatching detectedLicenses
        }

        homepage?.let {
            detectedLicenses = detectLicensesFromUrl(it)
            if (detectedLicenses.areDetected()) return@runCatching detectedLicenses
        }

        repository?.let {
            val link = it.replace("git://", "https://").removeSuffix(".git")
            detectedLicenses = detectLicensesFromUrl(link)
            if (detectedLicenses.areDetected()) return@runCatching detectedLicenses
        }

        // When nothing is detected, this is the last failed attempt's result, not necessarily
        // noneLicense.
        detectedLicenses
    }.getOrElse {
        noneLicense
    }
}

// Attaches the given path (when present) and resets the sources of every license
private fun List<License>.withPath(path: String?): List<License> {
    return this.map { license ->
        path?.let {
            license.copy(path = path, sources = mutableSetOf())
        } ?: license.copy(sources = mutableSetOf())
    }
}

private suspend fun detectLicensesFromPackageJson(path: String): List<License> {
    val pkgJson = VirtualFileManager.getInstance().findFileByNioPath(Paths.get("$path/package.json"))
        ?: return noneLicense
    val pkgJsonData = pkgJson.parseJson()

    return runCatching {
        // A missing or non-string "license" throws here and falls back to noneLicense.
        val licenseType = pkgJsonData.asJsonObject["license"].asString
        mapCacheLicense.getOrPut(licenseType) { Detector.detectLicenses(licenseType, pkgJson.path) }
            .withPath(pkgJson.path)
    }.getOrElse { noneLicense }
}

private fun VirtualFile.parseJson(): JsonElement {
    return JsonParser.parseString(VfsUtilCore.loadText(this))
}

private suspend fun detectLicensesFromUrl(url: String): List<License> {
    val possibleLicensesFileNames = listOf("LICENCE", "LICENCE.txt", "LICENSE", "LICENSE.txt")

    possibleLicensesFileNames.forEach {
        // File names are tried in list order under the master branch, and the first detection is
        // returned.
        val urlBlob = "$url/blob/master/$it"
        val detectedLicenses = mapCacheLicense.getOrPut(urlBlob) { Detector.detectLicensesFromUrl(urlBlob, null) }
            .withPath(null)
        if (detectedLicenses.areDetected()) return detectedLicenses
    }

    return noneLicense
}
