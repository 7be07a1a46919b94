/*
 * Ranks licenses by the file name in their path and picks the best one from a list. It also tests
 * whether a list counts as having no license. A shared single-entry NONE list serves as the
 * fallback both here and for a module root with no path.
 */
package com.intellij.dependencyAnalysis.core.utils

import com.intellij.dependencyAnalysis.core.model.CacheWrapper
import com.intellij.dependencyAnalysis.core.model.getProprietaryText
import com.intellij.openapi.module.Module
import com.jetbrains.themis.License

/**
 * Strips the directories and everything from the first dot onward, so "/x/LICENSE.txt" becomes
 * "LICENSE" with rank 0. The match is case-sensitive, so "license.md" ranks Int.MAX_VALUE, the
 * same as a null path.
 */
internal fun License.getPriority(): Int {
    val fileName = path?.substringAfterLast("/")
        ?.substringBefore(".")
        ?: return Int.MAX_VALUE

    return when (fileName) {
        "LICENCE", "LICENSE" -> 0
        "COPYING" -> 1
        "UNLICENSE" -> 2
        "MIT" -> 3
        "BSD" -> 4
        "GPL" -> 5
        "LGPL" -> 6
        "APACHE" -> 7
        "LEGAL" -> 8
        "NOTICE" -> 9
        "CONTRIBUTORS" -> 10
        "COPYLEFT" -> 11
        "COPYRIGHT" -> 12
        else -> Int.MAX_VALUE
    }
}

/**
 * Equal ranks are ordered by path. An empty list yields a fresh NONE license.
 */
internal fun List<License>.getHighestPriorityLicense() =
    if (this.isEmpty()) {
        License().toNone()
    } else {
        this.sortedWith(compareBy(License::getPriority, License::path))
            .first()
    }

/**
 * Also true for an empty list. A proprietary license counts as none only when its text equals
 * getProprietaryText().
 */
internal fun List<License>.areNone() =
    all { it.isNone() || (it.key == "PROPRIETARY-LICENSE" && it.text == getProprietaryText()) }

/**
 * False for a null or empty list, and false if any entry is NONE.
 */
internal fun List<License>?.isNotNone() =
    !this.isNullOrEmpty() && this.all { it.key != "NONE" }

internal fun License.isUnknown() = key == "UNKNOWN"

internal fun License.isNone() = key == "NONE"

/**
 * A single list instance is returned by getNoneLicense and used as the fallback of
 * getLicenseFromRootPath.
 */
@JvmField internal val noneLicense = listOf(License().toNone())

internal fun getNoneLicense() = noneLicense

// Keeps a single license per key (the last one found).
internal suspend fun Module.getLicenseFromRootPath() =
    path?.let { path ->
        (CacheWrapper.detectLicensesFromFolder(path, project.path))
            .associateBy(License::key)
            .values
            .toList()
    } ?: noneLicense
