package com.intellij.dependencyAnalysis

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.intellij.dependencyAnalysis.core.inspection.InspectionConfig
import com.intellij.dependencyAnalysis.core.model.DependencyAnalysis
import com.intellij.dependencyAnalysis.core.model.getProprietaryText
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.jetbrains.qodana.staticAnalysis.inspections.config.DependencyAnalysisConfig
import org.jetbrains.qodana.staticAnalysis.inspections.config.DependencyAnalysisConfig.CustomDependency
import org.jetbrains.qodana.staticAnalysis.inspections.config.DependencyAnalysisConfig.DependencyOverride
import org.jetbrains.qodana.staticAnalysis.inspections.config.DependencyAnalysisConfig.LicenseOverride
import org.jetbrains.qodana.staticAnalysis.inspections.config.DependencyAnalysisConfig.ModuleName
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

const val APACHE_NOTICE = "Licensed under the Apache License, Version 2.0 (the \"License\");\nyou may not use this file except in compliance with the License.\n"

class AnalysisRulesTest {
  @TempDir lateinit var tmp: Path
  private val saved = InspectionConfig.PACKAGE_SEARCH_STATUS to InspectionConfig.RAISE_PROBLEMS

  @AfterEach
  fun reset() {
    InspectionConfig.PACKAGE_SEARCH_STATUS = saved.first
    InspectionConfig.RAISE_PROBLEMS = saved.second
  }

  private fun Path.json(name: String) = JsonParser.parseString(Files.readString(resolve(name))).asJsonObject
  private fun JsonObject.packages() = getAsJsonArray("packages").associate { it.asJsonObject["name"].asString to it.asJsonObject }

  @Test
  fun overridesCustomDependenciesModuleFilterAndLicenseSharing() {
    val f = Fixture(tmp)
    f.artifact("org.l:lib-one:1.5", jar = mapOf("META-INF/LICENSE" to MIT_TEXT))
    f.artifact("org.l:lib-two:2.0", MIT)
    f.artifact("org.l:lib-three:0.9", MIT)
    f.artifact("org.o:other:1.0", MIT)
    f.module("", "org.x:root:1.0", modules = listOf("a", "mid", "skipped"))
    f.module("a", "org.x:a:1.0", deps = listOf("org.l:lib-one:1.5", "org.l:lib-two:2.0", "org.l:lib-three:0.9", "org.o:other:1.0"))
    f.module("mid", "org.x:mid:1.0", modules = listOf("deep/leaf"))
    f.module("mid/deep/leaf", "org.x:leaf:1.0", deps = listOf("org.o:other:1.0"))
    f.module("skipped", "org.x:skipped:1.0", deps = listOf("org.o:other:1.0"))
    f.file("LICENSE", MIT_TEXT)
    f.file("mid/LICENSE", APACHE_NOTICE)
    val p = f.import()
    DependencyAnalysis.getInstance(p).setConfig(DependencyAnalysisConfig(
      enablePackageSearch = false,
      dependencyOverrides = listOf(
        DependencyOverride("lib-*", ">=1.5", listOf(LicenseOverride("Apache-2.0")), copyrightText = "(c) Lib"),
        DependencyOverride("other", "<=1.0", url = "https://other.example"),
        DependencyOverride("other", "<1.0", listOf(LicenseOverride("GPL-3.0-only")))),
      customDependencies = listOf(
        CustomDependency("Vendored", "1", licenses = listOf(LicenseOverride("BSD-2-Clause")))),
      modulesToAnalyze = listOf("root", "a", "mid", "leaf", "Custom").map(::ModuleName)))
    val pm = f.metadata(p)
    val modules = pm.modules.associateBy { it.name }
    assertEquals(setOf("Custom", "a", "leaf", "mid", "root"), modules.keys)
    val a = modules.getValue("a").dependencies.associateBy { it.name }
    assertEquals(mapOf("lib-one" to listOf("Apache-2.0"), "lib-two" to listOf("Apache-2.0"), "lib-three" to listOf("MIT"),
                       "other" to listOf("MIT")), a.mapValues { it.value.licenses.map { l -> l.key } })
    assertEquals(listOf("(c) Lib", "(c) Lib", "(c) Lib", null), listOf("lib-one", "lib-two", "lib-three", "other").map { a.getValue(it).copyrightText })
    assertEquals(listOf("https://other.example", "https://other.example"), listOf(a, modules.getValue("leaf").dependencies.associateBy { it.name })
      .map { it.getValue("other").homepageUrl })
    val custom = modules.getValue("Custom")
    assertEquals(f.dir.toString(), custom.path)
    assertEquals(listOf("vendored" to listOf("BSD-2-Clause")), custom.dependencies.map { it.name to it.licenses.map { l -> l.key } })
    assertEquals(listOf("MIT", "MIT", "Apache-2.0", "Apache-2.0"), listOf("root", "a", "mid", "leaf").map { modules.getValue(it).licenses.single().key })

    val lib = f.describe(p).json("qodana.spdx.json").packages().getValue("org.l:lib-one")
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
  fun spdxBaselineCompletesMetadataAndSeedsTheExport() {
    val f = Fixture(tmp)
    f.artifact("org.s:kept:1.0", jar = mapOf("META-INF/LICENSE" to MIT_TEXT))
    f.artifact("org.s:fresh:1.0", APACHE)
    f.module("", "org.s:app:1.0", deps = listOf("org.s:kept:1.0", "org.s:fresh:1.0"))
    f.file("LICENSE", MIT_TEXT)
    fun pkg(id: String, name: String, version: String?, purpose: String, extra: String = "") =
      """{"SPDXID":"$id","name":"$name",${version?.let { "\"versionInfo\":\"$it\"," } ?: ""}"downloadLocation":"NOASSERTION","primaryPackagePurpose":"$purpose"$extra}"""
    fun rel(a: String, type: String, b: String) = """{"spdxElementId":"$a","relationshipType":"$type","relatedSpdxElement":"$b"}"""
    f.file("qodana.spdx.json", """{"SPDXID":"SPDXRef-DOCUMENT","name":"SPDXRef-p","spdxVersion":"SPDX-2.3","dataLicense":"CC0-1.0",
      "documentNamespace":"https://baseline/ns-1","creationInfo":{"creators":["Tool: old"],"created":"2020-01-01T00:00:00Z"},
      "packages":[${pkg("SPDXRef-p", "p", null, "SOURCE")},
        ${pkg("SPDXRef-kept-1.0", "org.s:kept", "1.0", "LIBRARY", ",\"licenseConcluded\":\"EPL-2.0\",\"homepage\":\"https://kept.example\"")},
        ${pkg("SPDXRef-legacy", "legacy", "0.1", "SOURCE", ",\"licenseConcluded\":\"(MIT OR Apache-2.0)\"")},
        ${pkg("SPDXRef-old-lib-2.0", "old-lib", "2.0", "LIBRARY", ",\"licenseDeclared\":\"BSD-3-Clause\"")}],
      "relationships":[${rel("SPDXRef-DOCUMENT", "DESCRIBES", "SPDXRef-p")},${rel("SPDXRef-legacy", "DEPENDS_ON", "SPDXRef-old-lib-2.0")},
        ${rel("SPDXRef-legacy", "CONTAINS", "SPDXRef-kept-1.0")}],
      "hasExtractedLicensingInfos":[{"licenseId":"LicenseRef-Acme","extractedText":"Acme may use this."}]}""")
    val p = f.import()
    DependencyAnalysis.getInstance(p).setConfig(DependencyAnalysisConfig(enablePackageSearch = false))
    val modules = f.metadata(p).modules.associateBy { it.name }
    assertEquals(setOf("app", "legacy"), modules.keys)
    val app = modules.getValue("app").dependencies.associateBy { it.id }
    assertEquals(listOf("EPL-2.0") to "https://kept.example", app.getValue("org.s:kept").let { it.licenses.map { l -> l.key } to it.homepageUrl })
    assertEquals(listOf("Apache-2.0"), app.getValue("org.s:fresh").licenses.map { it.key })
    val legacy = modules.getValue("legacy")
    assertEquals(listOf("MIT", "Apache-2.0") to "0.1", legacy.licenses.map { it.key } to legacy.version)
    assertEquals(listOf("old-lib" to listOf("BSD-3-Clause")), legacy.dependencies.map { it.name to it.licenses.map { l -> l.key } })

    val doc = f.describe(p).json("qodana.spdx.json")
    assertEquals("2020-01-01T00:00:00Z", doc.getAsJsonObject("creationInfo")["created"].asString)
    assertTrue(doc.packages().keys.containsAll(listOf("p", "app", "org.s:kept", "org.s:fresh", "legacy", "old-lib")), doc.packages().keys.toString())
    assertTrue(doc.getAsJsonArray("hasExtractedLicensingInfos").any { it.asJsonObject["licenseId"].asString == "LicenseRef-Acme" })
    assertTrue(doc.getAsJsonArray("relationships").any { it.asJsonObject.let { r -> r["spdxElementId"].asString == "SPDXRef-legacy" && r["relationshipType"].asString == "CONTAINS" } })
  }
}
