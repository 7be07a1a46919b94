/*
 * Tests which license source wins for Maven artifacts. Each case builds artifacts with Fixture,
 * imports the project, runs DependencyAnalysis and compares every library's license keys. The
 * first test ranks jar files, embedded POMs, sources-jar headers and the outer POM. The second
 * walks parent-POM chains, including one parent found only in the remote repository, whose URL is
 * set before all tests.
 */
package com.intellij.dependencyAnalysis

import com.intellij.dependencyAnalysis.core.inspection.InspectionConfig
import com.intellij.dependencyAnalysis.core.model.DependencyAnalysis
import com.intellij.dependencyAnalysis.core.utils.getFlatDependencies
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.jetbrains.qodana.staticAnalysis.inspections.config.DependencyAnalysisConfig
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class LicenseChainTest {
  @TempDir lateinit var tmp: Path
  /**
   * Read when JUnit builds the test instance, before the test body, and written back in reset
   * after each test, so a change to this global flag cannot leak into later tests.
   */
  private val saved = InspectionConfig.PACKAGE_SEARCH_STATUS

  companion object {
    /**
     * Created once when the class loads and shared by both tests; the second test moves a parent
     * POM here.
     */
    val remote: Path = Files.createTempDirectory("remote-repo")

    @JvmStatic
    @BeforeAll
    fun remoteRepository() {
      System.setProperty("qodana.remote.repo.url", remote.toUri().toString())
    }
  }

  @AfterEach
  fun reset() {
    InspectionConfig.PACKAGE_SEARCH_STATUS = saved
  }

  private fun named(name: String) = "<license><name>$name</name></license>"

  /**
   * Imports the project, applies the package-search setting, then flattens every module's
   * dependency tree and keys it by name; associateBy keeps the last entry of a repeated name.
   */
  private fun Fixture.libraries(packageSearch: Boolean) = import().let { p ->
    DependencyAnalysis.getInstance(p).setConfig(DependencyAnalysisConfig(enablePackageSearch = packageSearch))
    metadata(p).modules.flatMap { it.dependencies.getFlatDependencies() }.associateBy { it.name }
  }

  @Test
  fun jarThenPackageSearchThenPom() {
    val f = Fixture(tmp)
    // The POM declares APACHE but the jar holds an MIT LICENSE file, and the expected MIT shows
    // that the jar file wins; the organization and scm url become the supplier and homepage
    // checked below.
    f.artifact("org.c:jar-wins:1.0", APACHE, jar = mapOf("LICENSE" to MIT_TEXT),
               extra = "<organization><name>Acme</name></organization><scm><url>https://scm.example/jar-wins</url></scm>")
    // Here the license and homepage come from the POM packed inside the jar, not from the outer
    // POM.
    f.artifact("org.c:inner-pom:1.0", APACHE, jar = mapOf("META-INF/maven/org.c/inner-pom/pom.xml" to
      f.pom("org.c:inner-pom:1.0", licenses = named("Eclipse Public License 2.0"), extra = "<url>https://inner.example</url>")))
    f.artifact("org.c:comment-pom:1.0", APACHE, jar = mapOf("META-INF/maven/pom.xml" to
      f.pom("org.c:comment-pom:1.0", extra = "<!-- SPDX-License-Identifier: ISC -->")))
    // The POM says MIT while the sources jar written next carries only a license header, and the
    // expected Apache-2.0 shows that this header outranks the POM.
    f.artifact("org.c:src-lib:1.0", MIT)
    ZipOutputStream(Files.newOutputStream(f.repo.resolve("org/c/src-lib/1.0/src-lib-1.0-sources.jar"))).use { z ->
      z.putNextEntry(ZipEntry("a/A.java"))
      z.write("/*\n * Licensed under the Apache License, Version 2.0\n */\npackage a;\nclass A {}\n".toByteArray())
    }
    // An unrecognized LICENSE text in the jar falls back to the POM's MIT.
    f.artifact("org.c:odd-jar:1.0", MIT, jar = mapOf("LICENSE" to "Use it only on Tuesdays."))
    f.module("", "org.x:app:1.0", deps = listOf("jar-wins", "inner-pom", "comment-pom", "src-lib", "odd-jar").map { "org.c:$it:1.0" })
    f.file("LICENSE", MIT_TEXT)
    val libs = f.libraries(packageSearch = true)
    assertEquals(mapOf("jar-wins" to listOf("MIT"), "inner-pom" to listOf("EPL-2.0"), "comment-pom" to listOf("ISC"),
                       "src-lib" to listOf("Apache-2.0"), "odd-jar" to listOf("MIT")),
                 libs.mapValues { it.value.licenses.map { l -> l.key } })
    val jarWins = libs.getValue("jar-wins")
    assertEquals("https://scm.example/jar-wins" to "Organization: Acme", jarWins.homepageUrl to jarWins.supplier.name)
    assertEquals("https://inner.example", libs.getValue("inner-pom").homepageUrl)
  }

  @Test
  fun parentPomWalkDepthCommentsAndRemoteRepository() {
    val f = Fixture(tmp)
    // Builds p1 to p<levels>, each the child of the next, with a license only on p<licensed> and
    // no jars.
    fun chain(g: String, levels: Int, licensed: Int) = (1..levels).forEach { i ->
      f.artifact("$g:p$i:1", if (i == licensed) named("BSD-2-Clause") else "", parent = if (i < levels) "$g:p${i + 1}:1" else null, jar = null)
    }
    chain("org.w", 6, 6)
    f.artifact("org.w:far:1.0", parent = "org.w:p1:1")
    // far reaches the licensed POM after six parent steps and gets BSD-2-Clause, while too-far
    // needs seven and gets NONE, which fixes the walk's limit between the two.
    chain("org.v", 7, 7)
    f.artifact("org.v:too-far:1.0", parent = "org.v:p1:1")
    f.artifact("org.u:top:1", MIT, jar = null)
    f.artifact("org.u:commented:1.0", named("Custom terms"), parent = "org.u:top:1", extra = "<!-- SPDX-License-Identifier: ISC -->")
    f.artifact("org.r:remote-parent:1", named("BSD-3-Clause"), jar = null)
    f.artifact("org.r:remote-child:1.0", parent = "org.r:remote-parent:1")
    f.module("", "org.x:app:1.0", deps = listOf("org.w:far:1.0", "org.v:too-far:1.0", "org.u:commented:1.0", "org.r:remote-child:1.0"))
    f.file("LICENSE", MIT_TEXT)
    val project = f.import()
    val parentPom = Path.of("org/r/remote-parent/1/remote-parent-1.pom")
    Files.createDirectories(remote.resolve(parentPom).parent)
    // Moved only after import, so reading metadata must fetch this parent POM from the remote
    // repository to find BSD-3-Clause.
    Files.move(f.repo.resolve(parentPom), remote.resolve(parentPom))
    DependencyAnalysis.getInstance(project).setConfig(DependencyAnalysisConfig(enablePackageSearch = false))
    // Only each top-level dependency is checked here, not the flattened tree.
    val libs = f.metadata(project).modules.single().dependencies.associateBy { it.name }
    assertEquals(mapOf("far" to listOf("BSD-2-Clause"), "too-far" to listOf("NONE"), "commented" to listOf("ISC"), "remote-child" to listOf("BSD-3-Clause")),
                 libs.mapValues { it.value.licenses.map { l -> l.key } })
  }
}
