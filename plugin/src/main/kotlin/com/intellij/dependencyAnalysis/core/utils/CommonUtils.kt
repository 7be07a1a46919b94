/*
 * Helpers for strings that hold file paths, URLs and patterns. One turns a git SSH remote into an
 * HTTPS URL and another hashes a file's contents with SHA-256. The others compute a relative path
 * between two path strings and match a name against a wildcard pattern.
 */
package com.intellij.dependencyAnalysis.core.utils

import java.io.BufferedInputStream
import java.nio.file.Files
import java.nio.file.Paths
import java.security.MessageDigest

internal const val CUSTOM_MODULE_NAME = "Custom"

internal const val EMPTY = ""

internal fun String.transformToHttpsUrl(): String {
    return this.replace(":", "/").replace("git@", "https://")
}

/**
 * Returns null for a null path or a missing or non-regular file. Otherwise it reads the file in
 * DEFAULT_BUFFER_SIZE chunks and returns 64 lowercase hex characters.
 */
internal fun String?.calculateSha256(): String? {
    val filePath = this ?: return null
    val path = Paths.get(filePath)

    if (!Files.exists(path) || !Files.isRegularFile(path)) {
        return null
    }

    val md = MessageDigest.getInstance("SHA-256")

    Files.newInputStream(path).buffered().use {
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        var count = it.read(buffer)
        while (count != -1) {
            md.update(buffer, 0, count)
            count = it.read(buffer)
        }
    }
    return md.digest().toHex()
}

private fun ByteArray.toHex(): String {
    return joinToString("") { "%02x".format(it) }
}

/**
 * If other is null, the receiver is returned. If the receiver is empty or other lies outside it,
 * other is returned unchanged. For example, "/a".relative("/a/b/c") gives "./b/c".
 */
internal fun String.relative(other: String?): String {
    return when {
        other == null -> this

        this.isEmpty() || this != other && !this.isParentPath(other) -> other

        this == other -> "./${this.substringAfterLast("/")}"

        else -> "./${Paths.get(this).relativize(Paths.get(other))}"
    }
}

/**
 * This is a plain string prefix test, so "/a" counts as a parent of "/ab".
 */
internal fun String.isParentPath(other: String?) = !other.isNullOrEmpty() && other != this && other.startsWith(this)

/**
 * Only ".", "*" and "?" are translated, so "*.jar" becomes "^.*\.jar$". Other regex characters in
 * the wildcard keep their regex meaning.
 */
internal fun String.matchesWildcard(wildcard: String): Boolean {
    val regexPattern = wildcard
        .replace(".", "\\.")
        .replace("*", ".*")
        .replace("?", ".")

    val regex = Regex("^$regexPattern$")
    return regex.matches(this)
}
