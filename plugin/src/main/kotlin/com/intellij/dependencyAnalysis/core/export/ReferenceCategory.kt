/*
 * Classifies an external reference into one of four fixed categories.
 */
package com.intellij.dependencyAnalysis.core.export

enum class ReferenceCategory {OTHER, PERSISTENT_ID, SECURITY, PACKAGE_MANAGER}
