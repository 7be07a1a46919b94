/*
 * Finds an artifact's POM and returns the processor's result from reading it.
 */
package com.intellij.dependencyAnalysis.jvm

import java.io.Reader
import org.jetbrains.idea.maven.model.MavenId

interface MavenRepoPomFinder {
  suspend fun <T : Any> findPomFile(mavenId: MavenId, processor: (Reader) -> T?): T?
}
