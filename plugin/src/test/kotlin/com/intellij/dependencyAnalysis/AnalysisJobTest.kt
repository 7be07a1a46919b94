package com.intellij.dependencyAnalysis

import com.intellij.dependencyAnalysis.core.export.Package
import com.intellij.dependencyAnalysis.core.model.Dependency
import com.intellij.dependencyAnalysis.core.model.DependencyManager
import com.intellij.dependencyAnalysis.core.model.PackageDependency
import com.intellij.dependencyAnalysis.core.model.ProjectMetadataCompactJsonFile
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class AnalysisJobTest {
  @TempDir lateinit var tmp: Path

  @Test
  fun `J1 analyses modules and dependencies from the build files and the local repository`() {
    val f = Fixture(tmp)
    f.artifact("org.p:par:1", licenses = APACHE, jar = null)
    f.artifact("org.a:alpha:1.0", parent = "org.p:par:1", deps = listOf("org.b:beta:2.0"))
    f.artifact("org.b:beta:2.0", jar = mapOf("META-INF/LICENSE" to MIT_TEXT))
    f.module("", "org.x:root:1.0", modules = listOf("app"))
    f.module("app", "org.x:app:", parent = "org.x:root:1.0", deps = listOf("org.a:alpha:1.0"),
             extra = "<organization><name>Acme</name></organization>")
    f.file("LICENSE", MIT_TEXT)
    val pm = f.metadata(f.import())
    val app = pm.modules.single { it.name == "app" }
    assertEquals(f.dir.resolve("app").toString(), app.path)
    assertEquals("1.0", app.version)
    assertEquals("Organization: Acme", app.supplier.organization)
    assertEquals(listOf("MIT"), app.licenses.map { it.key })
    val alpha = app.dependencies.single()
    assertEquals("alpha" to listOf("Apache-2.0"), alpha.name to alpha.licenses.map { it.key })
    val beta = alpha.dependencies.single()
    assertEquals("beta" to listOf("MIT"), beta.name to beta.licenses.map { it.key })
  }

  @Test
  fun `J8 a qodana spdx json baseline completes the metadata and seeds the exported document`() {
    val f = Fixture(tmp)
    f.artifact("org.a:alpha:1.0", licenses = APACHE)
    f.module("", "org.x:app:1.0", deps = listOf("org.a:alpha:1.0"))
    fun pkg(id: String, name: String, lic: String, lib: Boolean = true) =
      """{"SPDXID":"$id","name":"$name","versionInfo":"1.0","licenseConcluded":"$lic"${if (lib) ",\"primaryPackagePurpose\":\"LIBRARY\"" else ""}}"""
    fun rel(a: String, b: String) = """{"spdxElementId":"$a","relationshipType":"DEPENDS_ON","relatedSpdxElement":"$b"}"""
    val alpha = Package.getSpdxId("alpha", "1.0")
    f.file("qodana.spdx.json", """{"SPDXID":"SPDXRef-DOCUMENT","spdxVersion":"SPDX-2.3","dataLicense":"CC0-1.0","name":"p","documentNamespace":"https://example.org/base","creationInfo":{"creators":["Tool: T"],"created":"2020-01-01T00:00:00Z"},
      "packages":[${pkg("SPDXRef-app", "app", "MIT", false)},${pkg("SPDXRef-tool", "tool", "ISC", false)},${pkg(alpha, "alpha", "Apache-2.0")},${pkg("SPDXRef-v", "vend", "BSD-2-Clause")}],
      "relationships":[${rel("SPDXRef-DOCUMENT", "SPDXRef-p")},${rel("SPDXRef-app", alpha)},${rel("SPDXRef-app", "SPDXRef-v")},${rel("SPDXRef-tool", "SPDXRef-v")}]}""")
    val p = f.import()
    val pm = f.metadata(p)
    val deps = pm.modules.associate { m -> m.name to m.dependencies.map { it.name to it.licenses.map { l -> l.key } } }
    assertEquals(mapOf("app" to listOf("alpha" to listOf("Apache-2.0"), "vend" to listOf("BSD-2-Clause")),
                       "tool" to listOf("vend" to listOf("BSD-2-Clause"))), deps)
    assertEquals(listOf("ISC"), pm.modules.single { it.name == "tool" }.licenses.map { it.key })
    assertTrue("\"documentNamespace\": \"https://example.org/base\"" in Files.readString(f.describe(p).resolve("qodana.spdx.json")))
  }

  @Test
  fun `J10 core calls for other analyzers`() {
    val f = Fixture(tmp)
    val pad = f.file("node_modules/pad/package.json", """{"author":{"name":"Ann"},"description":"pads"}""").parent
    f.write(pad.resolve("LICENSE"), MIT_TEXT)
    val d = runBlocking {
      Dependency.fromPackageDependency(PackageDependency("1.3.0", "pad", pad.toString(), repository = "https://example.org/pad", checkSum = "sha512-abc=="),
                                       DependencyManager.npm, "", "web", projectPath = f.dir.toString())
    }
    assertEquals(listOf("MIT"), d.licenses.map { it.key })
    assertEquals(listOf("Ann", "https://example.org/pad", "abc", "./node_modules/pad"), listOf(d.supplier.name, d.homepageUrl, d.checkSum?.checksumValue, d.paths.single()))

    f.artifact("org.a:alpha:1.0", licenses = APACHE, deps = listOf("org.b:beta:2.0"))
    f.artifact("org.b:beta:2.0", licenses = MIT)
    f.module("", "org.x:app:1.0", deps = listOf("org.a:alpha:1.0"))
    val json = Files.newBufferedReader(f.describe(f.import()).resolve("projectMetadata.json")).use { ProjectMetadataCompactJsonFile.read(it) }
    val alpha = json.toProjectMetadataJson().modules.single().dependencies.single()
    assertEquals(listOf("alpha", "beta"), listOf(alpha.name, alpha.dependencies.single().name))
  }
}
