/*
 * Runs the license inspections over one small Maven project: the global dependency check, the
 * module license check, the third-party list check, and the global check's shared local tool on a
 * single pom. The fixture helper builds the project, and line and expected turn the app pom's
 * contents into the "path:line: LEVEL: message" strings the inspections report. Each test imports
 * the project through Fixture, which resets the inspection switches, so a test's result depends
 * only on the options it sets itself.
 */
package com.intellij.dependencyAnalysis

import com.intellij.codeInspection.InspectionManager
import com.intellij.dependencyAnalysis.core.inspection.CheckDependencyLicensesInspectionGlobal
import com.intellij.dependencyAnalysis.core.inspection.CheckModuleLicensesInspection
import com.intellij.dependencyAnalysis.core.inspection.CheckThirdPartySoftwareListInspection
import com.intellij.dependencyAnalysis.core.model.DependencyAnalysis
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.psi.PsiManager
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class InspectionJobTest {
  @TempDir lateinit var tmp: Path

  /**
   * An MIT project whose module `app` uses Gpl (GPL-3.0; its artifact id has capitals) and mit (MIT), which brings unk (no
   * license unless given; the plug-in caches by coordinates, so a licensed unk is another version).
   */
  private fun fixture(license: Boolean = true, unk: String = "") = Fixture(tmp).apply {
    // A licensed unk uses version 2.0 because results are cached by coordinates; reusing 1.0 could
    // return the unlicensed result.
    val u = "org.u:unk:" + if (unk.isEmpty()) "1.0" else "2.0"
    artifact("org.g:Gpl:1.0", licenses = GPL)
    artifact("org.m:mit:1.0", licenses = MIT, deps = listOf(u))
    artifact(u, licenses = unk)
    module("", "org.x:root:1.0", modules = listOf("app"))
    // app declares Gpl and mit, so unk is reached only through mit.
    module("app", "org.x:app:1.0", parent = "org.x:root:1.0", deps = listOf("org.g:Gpl:1.0", "org.m:mit:1.0"))
    if (license) file("LICENSE", MIT_TEXT)
  }

  /**
   * Gives path:line of the first app pom line containing text, one-based.
   */
  private fun Fixture.line(text: String) = dir.resolve("app/pom.xml").let { "$it:${Files.readAllLines(it).indexOfFirst { l -> text in l } + 1}" }

  /**
   * The GPL problem names the artifact in lowercase, and the unlicensed transitive unk is reported
   * on the line declaring its parent, mit.
   */
  private fun Fixture.expected() = listOf(
    "${line("Gpl")}: ERROR: Dependency gpl:1.0 is licensed under GPL-3.0-only, which is prohibited for the project license MIT",
    "${line("org.m")}: WARNING: Transitive dependency: Dependency unk:1.0 has no recognised license")

  @Test
  fun `the global check reports license problems on the declarations once its option raises them`() {
    val f = fixture()
    val p = f.import()
    val tool = CheckDependencyLicensesInspectionGlobal()
    // Fixture.import sets RAISE_PROBLEMS to false, so no problems are reported until the option is
    // set.
    assertEquals(emptyList<String>(), f.inspect(p, tool))
    tool.getOptionController().setOption("RAISE_PROBLEMS", true)
    assertEquals(f.expected(), f.inspect(p, tool))
  }

  @Test
  fun `modules without a license file are reported`() {
    val f = fixture(license = false)
    // Compared as a set because the order of modules is not fixed; without a LICENSE file both
    // modules are reported.
    assertEquals(setOf("module root: WARNING: Module root has no license", "module app: WARNING: Module app has no license"),
                 f.inspect(f.import(), CheckModuleLicensesInspection()).toSet())
  }

  @Test
  fun `the third-party list is reported missing until the exported one lies at the root`() {
    val f = fixture(unk = MIT)
    val p = f.import()
    val tool = CheckThirdPartySoftwareListInspection()
    assertEquals(listOf("module root: WARNING: thirdPartySoftwareList.json is missing from the project root"), f.inspect(p, tool))
    // The analysis's current SBOM is written to the expected name at the project root, after which
    // the same check reports nothing.
    val list = runBlocking { DependencyAnalysis.getInstance(p).getCurrentSbomFile()!! }
    Files.newBufferedWriter(f.dir.resolve("thirdPartySoftwareList.json")).use { list.serializeAsDocument(it) }
    assertEquals(emptyList<String>(), f.inspect(p, tool))
  }

  @Test
  fun `the shared local tool checks one build file`() {
    val f = fixture()
    val p = f.import()
    // Resolves the app pom through the VFS and PSI, as the local tool works on one PSI file.
    val file = PsiManager.getInstance(p).findFile(VirtualFileManager.getInstance().findFileByNioPath(f.dir.resolve("app/pom.xml"))!!)!!
    val tool = CheckDependencyLicensesInspectionGlobal().getSharedLocalInspectionTool()
    // The single-file run must give the same lines as the global check with problems raised.
    assertEquals(f.expected(), tool.checkFile(file, InspectionManager.getInstance(p), false)!!.map { it.toString() })
  }
}
