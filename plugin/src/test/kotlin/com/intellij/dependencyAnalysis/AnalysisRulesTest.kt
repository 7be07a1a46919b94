/*
 * Tests rules that decide licenses: inheritance of LICENSE files down the module tree, dependency
 * overrides from the config, the proprietary fallback, configured project licenses, and lookup of
 * declarations from several threads. InspectionConfig fields are global, so their values are
 * captured when the instance is built and written back after each test.
 */
package com.intellij.dependencyAnalysis

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.intellij.dependencyAnalysis.core.inspection.InspectionConfig
import com.intellij.dependencyAnalysis.core.model.DependencyAnalysis
import com.intellij.dependencyAnalysis.core.model.getProprietaryText
import com.intellij.dependencyAnalysis.jvm.JvmProjectAnalyzer
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.psi.PsiManager
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.jetbrains.qodana.staticAnalysis.inspections.config.DependencyAnalysisConfig
import org.jetbrains.qodana.staticAnalysis.inspections.config.DependencyAnalysisConfig.DependencyOverride
import org.jetbrains.qodana.staticAnalysis.inspections.config.DependencyAnalysisConfig.LicenseOverride
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * Only the standard Apache header, which the test expects to be recognized as Apache-2.0 when
 * placed in mid/LICENSE.
 */
const val APACHE_NOTICE = "Licensed under the Apache License, Version 2.0 (the \"License\");\nyou may not use this file except in compliance with the License.\n"

class AnalysisRulesTest {
  @TempDir lateinit var tmp: Path
  /**
   * JUnit builds a new instance per test method by default, so this pair holds the values in force
   * before each test.
   */
  private val saved = InspectionConfig.PACKAGE_SEARCH_STATUS to InspectionConfig.RAISE_PROBLEMS

  @AfterEach
  fun reset() {
    InspectionConfig.PACKAGE_SEARCH_STATUS = saved.first
    InspectionConfig.RAISE_PROBLEMS = saved.second
  }

  private fun Path.json(name: String) = JsonParser.parseString(Files.readString(resolve(name))).asJsonObject
  /**
   * Maps each package name to its JSON object; with duplicate names the last package wins.
   */
  private fun JsonObject.packages() = getAsJsonArray("packages").associate { it.asJsonObject["name"].asString to it.asJsonObject }

  @Test
  fun licensesSharedFromAncestorModulesAndAnOverrideInTheSpdxDocument() {
    val f = Fixture(tmp)
    f.artifact("org.l:lib-one:1.5", jar = mapOf("META-INF/LICENSE" to MIT_TEXT))
    f.module("", "org.x:root:1.0", modules = listOf("a", "mid"))
    f.module("a", "org.x:a:1.0", deps = listOf("org.l:lib-one:1.5"))
    // The leaf is listed by its path under mid, deep/leaf, and lives at mid/deep/leaf.
    f.module("mid", "org.x:mid:1.0", modules = listOf("deep/leaf"))
    f.module("mid/deep/leaf", "org.x:leaf:1.0")
    f.file("LICENSE", MIT_TEXT)
    f.file("mid/LICENSE", APACHE_NOTICE)
    val p = f.import()
    DependencyAnalysis.getInstance(p).setConfig(DependencyAnalysisConfig(
      enablePackageSearch = false, dependencyOverrides = listOf(DependencyOverride("lib-*", ">=1.5", listOf(LicenseOverride("Apache-2.0"))))))
    val modules = f.metadata(p).modules.associateBy { it.name }
    // Root and a take MIT from the root LICENSE, while mid and its nested leaf take Apache-2.0
    // from mid/LICENSE, the nearest ancestor file.
    assertEquals(listOf("MIT", "MIT", "Apache-2.0", "Apache-2.0"), listOf("root", "a", "mid", "leaf").map { modules.getValue(it).licenses.single().key })

    val lib = f.describe(p).json("qodana.spdx.json").packages().getValue("org.l:lib-one")
    // The override shows only in licenseConcluded; licenseDeclared keeps the MIT found in the jar.
    assertEquals("Apache-2.0" to "MIT", lib["licenseConcluded"].asString to lib["licenseDeclared"].asString)
  }

  @Test
  fun proprietaryFallbackAndConfiguredProjectLicenses() {
    val f = Fixture(tmp)
    f.artifact("org.y:thing:1.0", MIT)
    f.module("", "org.y:solo:1.0", deps = listOf("org.y:thing:1.0"))
    val p = f.import()
    val analysis = DependencyAnalysis.getInstance(p)
    analysis.setConfig(DependencyAnalysisConfig(enablePackageSearch = false))
    val first = f.metadata(p)
    // With no LICENSE file, the project license falls back to PROPRIETARY-LICENSE with the text
    // from getProprietaryText.
    assertEquals(listOf("PROPRIETARY-LICENSE" to getProprietaryText()), first.projectLicenses.map { it.key to it.text })
    assertEquals(listOf("PROPRIETARY-LICENSE"), first.modules.single().licenses.map { it.key })

    f.file("LICENSE", "All rights reserved by Acme Corp.")
    val p2 = f.import()
    DependencyAnalysis.getInstance(p2).setConfig(DependencyAnalysisConfig(enablePackageSearch = false, projectLicenses = listOf(LicenseOverride("Apache-2.0", "https://acme.example/l"))))
    val second = f.metadata(p2)
    assertEquals(listOf("PROPRIETARY-LICENSE" to "All rights reserved by Acme Corp."), second.projectLicenses.map { it.key to it.text })
    assertEquals(listOf("Apache-2.0" to "https://acme.example/l"), second.modules.single().licenses.map { it.key to it.url })
  }

  @Test
  fun declarationsFoundForSeveralBuildFilesAtOnceKeepTheirOwnFile() {
    val f = Fixture(tmp)
    val deps = (1..30).map { "org.d:d$it:1.0" }
    val poms = listOf("a", "b").map { f.module(it, "org.x:$it:1.0", deps = deps) }
    val psi = PsiManager.getInstance(Project("p", f.dir.toString()))
    val files = poms.map { psi.findFile(VirtualFileManager.getInstance().findFileByNioPath(it)!!)!! }
    val misplaced = AtomicInteger()
    (0 until 8).map { i ->
      thread { repeat(200) { JvmProjectAnalyzer.Util.findDependency(files[i % 2]).forEach { if (it.psiFile !== files[i % 2]) misplaced.incrementAndGet() } } }
    }.forEach { it.join() }
    assertEquals(0, misplaced.get())
  }
}
