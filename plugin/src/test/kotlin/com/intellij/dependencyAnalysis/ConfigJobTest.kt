/*
 * Checks that the dependencyAnalysis section of qodana.yaml shapes both the analysed metadata and
 * the license inspection's problems, and that workflow extensions log before launch whether a
 * project's license is open source. The first test builds two Maven projects with Fixture under
 * separate folders, imports each, and compares either the metadata or the inspection's "path:line:
 * LEVEL: message" lines with exact expectations. The second test routes System.out into a buffer,
 * runs every registered extension's beforeLaunch once per license text, and checks the captured
 * lines in order.
 */
package com.intellij.dependencyAnalysis

import com.intellij.dependencyAnalysis.core.inspection.CheckDependencyLicensesInspectionGlobal
import com.intellij.dependencyAnalysis.core.model.DependencyAnalysisException
import com.intellij.dependencyAnalysis.core.model.load
import com.intellij.openapi.extensions.ExtensionPointName
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.jetbrains.qodana.staticAnalysis.inspections.config.DependencyAnalysisConfig
import org.jetbrains.qodana.staticAnalysis.inspections.runner.QodanaRunContext
import org.jetbrains.qodana.staticAnalysis.workflow.QodanaWorkflowExtension
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ConfigJobTest {
  /**
   * JUnit injects a fresh folder for each test; the first test splits it into a and b so the two
   * projects never share a repository or a qodana.yaml.
   */
  @TempDir lateinit var tmp: Path

  @Test
  fun `qodana yaml rules, overrides, custom dependencies and module filter apply, a contradictory rule is reported`() {
    val f = Fixture(tmp.resolve("a"))
    // Both artifact names match the override pattern "odd*", but only odd-lib at 1.2 satisfies
    // ">=1.0", so odd-old keeps no license and shows as NONE below.
    f.artifact("org.o:odd-lib:1.2")
    f.artifact("org.o:odd-old:0.9")
    // With a module list, Fixture.module writes pom packaging, making this the aggregator of app
    // and lib.
    f.module("", "org.x:root:1.0", modules = listOf("app", "lib"))
    f.module("app", "org.x:app:1.0", parent = "org.x:root:1.0", deps = listOf("org.o:odd-lib:1.2", "org.o:odd-old:0.9"))
    f.module("lib", "org.x:lib:1.0", parent = "org.x:root:1.0", deps = listOf("org.o:odd-lib:1.2"))
    f.file("LICENSE", MIT_TEXT)
    // The config makes MIT projects prohibit BSD-3-Clause, gives BSD-3-Clause to the odd*
    // artifacts at 1.0 or later, adds an ISC custom dependency named Extra to app, and limits
    // analysis to app.
    f.file("qodana.yaml", """
      dependencyAnalysis:
        raiseLicenseProblems: true
        licenseRules: [{keys: [MIT], prohibited: [BSD-3-Clause]}]
        dependencyOverrides: [{name: "odd*", version: ">=1.0", licenses: [{key: BSD-3-Clause}]}]
        customDependencies: [{name: Extra, version: "1", module: app, licenses: [{key: ISC}]}]
        modulesToAnalyze: [{name: app}]
    """.trimIndent())
    val p = f.import()
    // single() fails unless modulesToAnalyze filtered the root and lib modules out.
    val app = f.metadata(p).modules.single()
    // Expected order is the declared dependencies in pom order followed by the custom one, whose
    // name comes out lowercased.
    assertEquals(listOf("odd-lib" to "BSD-3-Clause", "odd-old" to "NONE", "extra" to "ISC"),
                 app.dependencies.map { it.name to it.licenses.joinToString { l -> l.key } })
    val pom = f.dir.resolve("app/pom.xml")
    assertEquals(listOf("$pom:${Files.readAllLines(pom).indexOfFirst { "odd-lib" in it } + 1}: ERROR: Dependency odd-lib:1.2 is licensed under BSD-3-Clause, which is prohibited for the project license MIT",
                        "$pom:${Files.readAllLines(pom).indexOfFirst { "odd-old" in it } + 1}: WARNING: Dependency odd-old:0.9 has no recognised license"),
                 f.inspect(p, CheckDependencyLicensesInspectionGlobal()))

    val g = Fixture(tmp.resolve("b"))
    g.module("", "org.x:app:1.0")
    // A rule that both allows and prohibits ISC is contradictory.
    val yaml = g.file("qodana.yaml", "dependencyAnalysis:\n  licenseRules: [{keys: [MIT], allowed: [ISC], prohibited: [ISC]}]\n")
    // Loading that file directly must throw, while the inspection below turns the same failure
    // into one project-level warning instead of throwing.
    assertThrows(DependencyAnalysisException::class.java) { runBlocking { DependencyAnalysisConfig.load(yaml) } }
    assertEquals(listOf("project: WARNING: License audit failed: the dependency configuration of the project could not be read"),
                 g.inspect(g.import(), CheckDependencyLicensesInspectionGlobal()))
  }

  @Test
  fun `before launch whether the project has an open-source license is logged`() {
    val out = ByteArrayOutputStream()
    val std = System.out
    // autoFlush is true, so every println reaches the buffer before it is read.
    System.setOut(PrintStream(out, true))
    try {
      // The MIT text should be recognised as open source and the proprietary notice should not,
      // giving true then false below.
      for (text in listOf(MIT_TEXT, "All rights reserved by Acme.")) {
        // Each pass gets its own folder under tmp, so the second project never sees the first
        // one's LICENSE.
        val f = Fixture(Files.createTempDirectory(tmp, "x"))
        f.file("LICENSE", text)
        f.module("", "org.x:app:1.0")
        runBlocking {
          ExtensionPointName.create<QodanaWorkflowExtension>("org.jetbrains.qodana.workflowExtension").extensionList
            .forEach { it.beforeLaunch(QodanaRunContext(f.import())) }
        }
      }
    } finally { System.setOut(std) }
    // Fixture always names the project folder p, which matches the name in both lines; trim drops
    // the final newline so lines() yields no empty last entry.
    assertEquals(listOf("project p: open-source license: true", "project p: open-source license: false"), out.toString().trim().lines())
  }
}
