package com.intellij.dependencyAnalysis.jvm

import com.intellij.openapi.diagnostic.Logger

internal val LOG = Logger.getInstance(JvmProjectAnalyzer::class.java)

/**
 * Timeouts are in milliseconds, read once from system properties; a non-numeric value fails at
 * initialization.
 */
internal val CONNECT_TIMEOUT = System.getProperty("qodana.remote.repo.connect.timeout", "10000").toInt()
internal val READ_TIMEOUT = System.getProperty("qodana.remote.repo.timeout", "30000").toInt()
// The remote repository that POMs missing from the local one are fetched from.
internal val REMOTE_REPO_URL: String = System.getProperty("qodana.remote.repo.url", "https://repo1.maven.org/maven2")
internal val ERROR_MAX_COUNT = System.getProperty("qodana.remote.repo.error.max.count", "10").toInt()
