/*
 * Checks that Gradle import data shapes the dependency tree and module version, and that a git
 * repository at the project root supplies the checksum and download location. A Maven project with
 * three licensed artifacts is imported through Fixture, Maven's project list is then cleared, and
 * a hand-built Gradle project node is registered for the same folder. A git repository with one
 * commit and an origin remote is created before the analysis runs, and the metadata is compared
 * with the Gradle tree, the commit id and the remote's URL.
 */
package com.intellij.dependencyAnalysis

import com.intellij.dependencyAnalysis.core.model.DependencyAnalysis
import com.intellij.openapi.externalSystem.model.DataNode
import com.intellij.openapi.externalSystem.model.ProjectKeys
import com.intellij.openapi.externalSystem.model.project.ModuleData
import com.intellij.openapi.externalSystem.model.project.ProjectData
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil
import java.nio.file.Path
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.transport.URIish
import org.jetbrains.idea.maven.project.MavenProjectsManager
import org.jetbrains.plugins.gradle.model.GradleDependencyNode
import org.jetbrains.plugins.gradle.util.GradleConstants
import org.jetbrains.qodana.staticAnalysis.inspections.config.DependencyAnalysisConfig
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class GradleAndGitTest {
  @TempDir lateinit var tmp: Path

  @Test
  fun gradleDataArrangesTheTreeAndGivesTheVersionGitGivesChecksumAndOrigin() {
    val f = Fixture(tmp)
    // Each artifact gets an MIT license and a jar in the local repository.
    listOf("top", "child", "loose").forEach { f.artifact("org.g:$it:1.0", MIT) }
    f.module("", "org.g:gapp:1.0", deps = listOf("org.g:top:1.0", "org.g:child:1.0", "org.g:loose:1.0"))
    val p = f.import()
    // Clearing Maven's projects leaves the Gradle node as the source whose tree and version the
    // assertions expect.
    MavenProjectsManager.getInstance(p).projects.clear()
    val projectNode = DataNode(ProjectKeys.PROJECT, ProjectData("gapp", f.dir.toString()), null)
    // The Gradle module version 2.5 differs from the pom's 1.0, so the version assertion shows
    // which source is used.
    projectNode.createChild(ProjectKeys.MODULE, ModuleData("gapp", f.dir.toString(), "org.g", "2.5"))
      .createChild(GradleDependencyNode.KEY, GradleDependencyNode("org.g", "top", "1.0", mutableListOf(
        GradleDependencyNode("org.g", "child", "1.0"), GradleDependencyNode("org.other", "absent", "1.0"))))
    ExternalSystemApiUtil.addProjectNode(p, GradleConstants.SYSTEM_ID, projectNode)
    // Stages every file in the project folder and commits it; the result is the commit id in hex.
    val head = Git.init().setDirectory(f.dir.toFile()).call().use { git ->
      git.add().addFilepattern(".").call()
      git.remoteAdd().setName("origin").setUri(URIish("https://example.org/gapp.git")).call()
      git.commit().setMessage("init").setAuthor("a", "a@example.org").setCommitter("a", "a@example.org").call().name
    }
    // Package search is turned off for this analysis.
    DependencyAnalysis.getInstance(p).setConfig(DependencyAnalysisConfig(enablePackageSearch = false))

    val pm = f.metadata(p)
    val module = pm.modules.single()
    assertEquals("2.5", module.version)
    // loose appears only in the pom, yet it still shows at the top level with no children.
    assertEquals(listOf("top" to listOf("child"), "loose" to emptyList()),
                 module.dependencies.map { it.name to it.dependencies.map { d -> d.name } })
    // Both the project and the module checksum are expected to equal the commit id.
    assertEquals(head, pm.checkSum?.checksumValue)
    assertEquals(head, module.checkSum?.checksumValue)
    assertEquals("https://example.org/gapp.git", module.downloadLocation)
  }
}
