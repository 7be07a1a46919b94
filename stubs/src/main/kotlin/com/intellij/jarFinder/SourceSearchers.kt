// Stand-in for the host's source-jar searchers: they look in the local Maven repository, no network.
package com.intellij.jarFinder

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.idea.maven.project.MavenProjectsManager
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths

abstract class SourceSearcher {
  /** The file: URL of `<artifactId>-<version>-sources.jar` beside [classesJar], else (a jar from elsewhere) anywhere in the local repository. */
  open fun findSourceJar(indicator: ProgressIndicator, artifactId: String, version: String, classesJar: VirtualFile): String? {
    val name = "$artifactId-$version-sources.jar"
    val jar = Paths.get(classesJar.path.substringBefore("!/")).toAbsolutePath().normalize()
    val beside = jar.resolveSibling(name)
    if (Files.isRegularFile(beside)) return beside.toUri().toString()
    val repo = MavenProjectsManager.localRepository().toAbsolutePath().normalize()
    if (jar.startsWith(repo) || !Files.isDirectory(repo)) return null
    return Files.walk(repo).use { s ->
      s.filter { it.fileName.toString() == name && it.parent.fileName.toString() == version }.findFirst().orElse(null)
    }?.toUri()?.toString()
  }
}

open class MavenCentralSourceSearcher : SourceSearcher()

open class SonatypeSourceSearcher : SourceSearcher()

object InternetAttachSourceProvider {
  /** A folder for fetched source jars, under the temporary folder. */
  @JvmStatic
  fun getLibrarySourceDir(): File = File(System.getProperty("java.io.tmpdir"), "library-sources").apply { mkdirs() }
}
