/*
 * Reads a POM file from a local Maven repository laid out by group, artifact and version, and
 * passes its reader to a caller-supplied processor. Missing id parts or a missing file give null.
 * Reading runs on the IO dispatcher. Read failures are logged at debug level and become null,
 * while cancellation is rethrown.
 */
package com.intellij.dependencyAnalysis.jvm

import java.io.Reader
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.idea.maven.model.MavenId


class LocalRepoPomFinder(val repoPath: Path) : MavenRepoPomFinder {

  override suspend fun <T : Any> findPomFile(mavenId: MavenId, processor: (Reader) -> T?): T? {
    val pomPath = buildPomPath(mavenId) ?: return null
    if (!Files.exists(pomPath)) {
      return null
    }

    try {
      val data = withContext(Dispatchers.IO) {
        Files.newInputStream(pomPath).reader().use { processor(it) }
      }
      LOG.debug("Pom file for ${mavenId.displayString} found locally")
      return data
    } catch (error: CancellationException) {
      throw error
    } catch (error: Exception) {
      LOG.debug("Reading pom file $pomPath failed with exception", error)
    }
    return null
  }

  private fun buildPomPath(mavenId: MavenId): Path? {
    val groupId = mavenId.groupId?.replace('.', '/') ?: return null
    val artifactId = mavenId.artifactId ?: return null
    val version = mavenId.version ?: return null
    // For example, group org.example, artifact lib and version 1.0 resolve to
    // org/example/lib/1.0/lib-1.0.pom under repoPath.
    return repoPath.resolve("$groupId/$artifactId/$version/$artifactId-$version.pom")
  }
}
