package com.intellij.dependencyAnalysis.jvm

import com.intellij.openapi.diagnostic.Logger

/**
 * Logs under the Collector class's category for the functions in this file.
 */
private val LOG = Logger.getInstance(Collector::class.java)
