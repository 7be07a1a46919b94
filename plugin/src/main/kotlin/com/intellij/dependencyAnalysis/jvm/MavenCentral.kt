package com.intellij.dependencyAnalysis.jvm

import com.intellij.jarFinder.MavenCentralSourceSearcher
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.vfs.VirtualFile

/**
 * Adapts the inherited Maven Central source searcher to the Searchers interface.
 */
class MavenCentral: MavenCentralSourceSearcher(), Searchers {
    override fun findJar(indicator: ProgressIndicator, artifactId: String, version: String, classesJar: VirtualFile): String? {
        // Returns whatever the inherited source-jar search yields for this artifact and version.
        return super.findSourceJar(indicator, artifactId, version, classesJar)
    }
}
