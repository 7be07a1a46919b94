/*
 * Checks how license rules classify dependencies, and how the local license check words its
 * problems and picks the project license. The first test imports a Maven project with a name-only
 * license, a dual-licensed artifact and an ignored GPL artifact, then checks the reported problems
 * and the tags on the dual license. The second test feeds LicenseInspectionWrapperLocal hand-built
 * dependency trees against a go.mod file and varies the module's licenses and the package URL
 * switch. Both tests change global InspectionConfig values, which the field and reset save and
 * restore.
 */
package com.intellij.dependencyAnalysis

import com.intellij.analysis.AnalysisScope
import com.intellij.codeInspection.InspectionManager
import com.intellij.dependencyAnalysis.core.inspection.CheckDependencyLicensesInspectionGlobal
import com.intellij.dependencyAnalysis.core.inspection.InspectionConfig
import com.intellij.dependencyAnalysis.core.inspection.wrapper.LicenseInspectionWrapperLocal
import com.intellij.dependencyAnalysis.core.model.DependencyAnalysis
import com.intellij.dependencyAnalysis.core.model.DependencyManager
import com.intellij.dependencyAnalysis.core.model.ModuleMetadata
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.psi.PsiManager
import com.jetbrains.themis.License
import com.jetbrains.themis.LicenseTag
import com.jetbrains.themis.LicenseTagType
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.jetbrains.qodana.staticAnalysis.inspections.config.DependencyAnalysisConfig
import org.jetbrains.qodana.staticAnalysis.inspections.config.DependencyAnalysisConfig.DependencyName
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class InspectionRulesTest {
  @TempDir lateinit var tmp: Path
  /**
   * JUnit 5 creates a new instance for each test method by default, so this captures the switch
   * values before every test.
   */
  private val switches = listOf(InspectionConfig.RAISE_PROBLEMS, InspectionConfig.PACKAGE_SEARCH_STATUS, InspectionConfig.CHECK_PACKAGE_URL_STATUS)

  @AfterEach
  fun reset() {
    InspectionConfig.RAISE_PROBLEMS = switches[0]
    InspectionConfig.PACKAGE_SEARCH_STATUS = switches[1]
    InspectionConfig.CHECK_PACKAGE_URL_STATUS = switches[2]
  }

  @Test
  fun uncategorisedDualAndIgnoredLicenses() {
    val f = Fixture(tmp)
    // A license element with a name but no URL, so detection has only the name to go on.
    fun named(name: String) = "<license><name>$name</name></license>"
    f.artifact("org.z:mpl-lib:1.0", named("Mozilla Public License 2.0"))
    // Two license elements: GPL-3.0-only and MIT.
    f.artifact("org.z:dual-lib:1.0", named("GPL-3.0-only") + MIT)
    f.artifact("org.z:ignored-gpl:1.0", named("GPL-3.0-only"))
    f.module("", "org.z:app:1.0", deps = listOf("mpl-lib", "dual-lib", "ignored-gpl").map { "org.z:$it:1.0" })
    f.file("LICENSE", MIT_TEXT)
    val p = f.import()
    DependencyAnalysis.getInstance(p).setConfig(DependencyAnalysisConfig(
      dependencyIgnores = listOf(DependencyName("ignored-*")), enablePackageSearch = false, raiseLicenseProblems = true))
    val pom = f.dir.resolve("pom.xml")
    // Only mpl-lib is reported, as not categorised; dual-lib raises nothing although its GPL
    // license is tagged prohibited, and ">mpl-lib<" matches the artifactId element.
    assertEquals(listOf("$pom:${Files.readAllLines(pom).indexOfFirst { ">mpl-lib<" in it } + 1}: WARNING: " +
                        "Dependency mpl-lib:1.0 is licensed under MPL-2.0, which is not categorised for the project license MIT"),
                 f.inspect(p, CheckDependencyLicensesInspectionGlobal()))
    val dual = runBlocking { DependencyAnalysis.getInstance(p).getProjectMetadata()!! }.modules.single()
      .dependencies.single { it.name == "dual-lib" }.licenses.associate { it.key to it.tags.toList() }
    // Only the GPL half of the dual license is tagged prohibited for MIT; MIT has no tags.
    assertEquals(mapOf("GPL-3.0-only" to listOf(LicenseTag(LicenseTagType.Prohibited, "MIT")), "MIT" to emptyList()), dual)
  }

  @Test
  fun transitiveAndIndirectWordingModuleLicensePriorityAndPackageUrl() {
    // A bare project whose go.mod file serves as the PSI file the problems attach to.
    val project = Project("w", tmp.toString())
    val psi = PsiManager.getInstance(project).findFile(VirtualFileManager.getInstance().findFileByNioPath(Files.writeString(tmp.resolve("go.mod"), "module w\n"))!!)!!
    // Go dependencies with UNKNOWN licenses and a URL; indirect marks whether one is direct.
    fun go(name: String, indirect: Boolean) = dep(name, keys = listOf("UNKNOWN"), url = "https://$name", type = DependencyManager.GoLang).apply { this.indirect = indirect }
    val gpl = dep("c", keys = listOf("GPL-3.0-only"), url = "https://c")
    // The GPL dependency c is a child of both p and q; p has a URL and q does not.
    val deps = listOf(go("go-direct", false), go("go-indirect", true), dep("p", url = "https://p", children = listOf(gpl)), dep("q", children = listOf(gpl)))
    // Checks a module with the given licenses and these dependencies, and strips each problem's
    // location up to the first ": ".
    fun check(vararg licenses: License) = LicenseInspectionWrapperLocal(AnalysisScope(project), InspectionManager.getInstance(project), psi, false)
      .checkDependencies(ModuleMetadata(Module("w", project, tmp.resolve("w.iml")), "w", tmp.toString(), licenses.toList(), deps))!!
      .map { it.toString().substringAfter(": ") }
    val unknown = listOf("WARNING: Dependency go-direct:1.0 has no recognised license",
                         "WARNING: Transitive dependency: Dependency go-indirect:1.0 has no recognised license")
    fun gplProblem(project: String) = "ERROR: Transitive dependency: Dependency c:1.0 is licensed under GPL-3.0-only, which is prohibited for the project license $project"
    // The module has Apache-2.0, GPL and MIT files, and MIT is the license the problem names; the
    // GPL child under both p and q is reported once, and the indirect Go dependency is worded as
    // transitive.
    assertEquals(unknown + gplProblem("MIT"), check(lic("Apache-2.0", "$tmp/NOTICE"), lic("GPL-3.0-only", "$tmp/COPYING"), lic("MIT", "$tmp/LICENSE.txt")))
    InspectionConfig.CHECK_PACKAGE_URL_STATUS = true
    // With only NONE the project license is shown as PROPRIETARY-LICENSE, and with the URL check
    // on, q is the only dependency without a URL.
    assertEquals(unknown + gplProblem("PROPRIETARY-LICENSE") + "WARNING: Dependency q:1.0 has no package URL", check(License("NONE")))
    // The check tags the dependency's own license objects, so c now holds the prohibited tag for
    // NONE.
    assertTrue(LicenseTag(LicenseTagType.Prohibited, "NONE") in gpl.licenses.single().tags)
    // The UNKNOWN license of go-indirect is tagged Unknown with an empty value.
    assertEquals(setOf(LicenseTag(LicenseTagType.Unknown, "")), deps[1].licenses.single().tags)
  }
}
