/*
 * Adapts the inherited source JAR search to the Searchers interface, so findJar returns what
 * findSourceJar finds for the same arguments.
 */
package com.intellij.dependencyAnalysis.jvm

import com.intellij.jarFinder.SonatypeSourceSearcher
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.vfs.VirtualFile

class SonatypeSource : SonatypeSourceSearcher(), Searchers {

  override fun findJar(indicator: ProgressIndicator, artifactId: String, version: String, classesJar: VirtualFile): String? {
    return super.findSourceJar(indicator, artifactId, version, classesJar)
  }
}
