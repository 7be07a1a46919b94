/*
 * Declares a lookup that finds a JAR for an artifact and version, or returns null.
 */
package com.intellij.dependencyAnalysis.jvm

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.vfs.VirtualFile

interface Searchers {
  fun findJar(indicator: ProgressIndicator, artifactId: String, version: String, classesJar: VirtualFile): String?
}
