package com.intellij.dependencyAnalysis.core

import org.jetbrains.annotations.NonNls

/**
 * Base name of the resource bundle; the properties file is resolved under messages/.
 */
@NonNls
private const val BUNDLE = "messages.DependencyAnalysisBundle"
