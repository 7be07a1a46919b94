// Stand-in for the host Maven plug-in's imported projects and their manager.
package org.jetbrains.idea.maven.project

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.idea.maven.model.MavenArtifact
import org.jetbrains.idea.maven.model.MavenArtifactNode
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.ConcurrentHashMap

/** One imported pom: [dependencies] are all resolved artifacts, [dependencyTree] the direct ones with their children. */
class MavenProject(val file: VirtualFile, val dependencies: List<MavenArtifact>, val dependencyTree: List<MavenArtifactNode>)

/** Filled by the Maven import: one [MavenProject] per module. */
class MavenProjectsManager {
  val projects: MutableMap<Module, MavenProject> = ConcurrentHashMap()

  val repositoryPath: Path get() = localRepository()

  fun findProject(module: Module): MavenProject? = projects[module]

  companion object {
    @JvmStatic
    fun getInstance(project: Project): MavenProjectsManager = project.getService(MavenProjectsManager::class.java)

    /** The local repository: system property `maven.repo.local`, else ~/.m2/repository. */
    @JvmStatic
    fun localRepository(): Path = System.getProperty("maven.repo.local")?.takeIf { it.isNotBlank() }?.let { Paths.get(it) }
      ?: Paths.get(System.getProperty("user.home"), ".m2", "repository")
  }
}
