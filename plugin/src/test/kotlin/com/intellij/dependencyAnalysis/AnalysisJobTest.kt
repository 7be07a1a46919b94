package com.intellij.dependencyAnalysis

import com.google.gson.JsonParser
import com.intellij.analysis.AnalysisScope
import com.intellij.dependencyAnalysis.core.export.Package
import com.intellij.dependencyAnalysis.core.model.Dependency
import com.intellij.dependencyAnalysis.core.model.DependencyAnalysis
import com.intellij.dependencyAnalysis.core.model.DependencyManager
import com.intellij.dependencyAnalysis.core.model.PackageDependency
import com.intellij.dependencyAnalysis.core.model.ProjectMetadataCompactJsonFile
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class AnalysisJobTest {
  @TempDir lateinit var tmp: Path

  @Test
  fun `analyses modules and dependencies from the build files and the local repository`() {
    val f = Fixture(tmp)
    f.artifact("org.p:par:1", licenses = APACHE, jar = null)
    f.artifact("org.a:alpha:1.0", parent = "org.p:par:1", deps = listOf("org.b:beta:2.0"))
    f.artifact("org.b:beta:2.0", jar = mapOf("META-INF/LICENSE" to MIT_TEXT))
    f.module("", "org.x:root:1.0", modules = listOf("app"))
    f.module("app", "org.x:app:", parent = "org.x:root:1.0", deps = listOf("org.a:alpha:1.0"),
             extra = "<organization><name>Acme</name></organization>")
    f.file("LICENSE", MIT_TEXT)
    val p = f.import()
    val pm = f.metadata(p)
    val app = pm.modules.single { it.name == "app" }
    assertEquals(f.dir.resolve("app").toString(), app.path)
    assertEquals("1.0", app.version)
    assertEquals("Organization: Acme", app.supplier.organization)
    assertEquals(listOf("MIT"), app.licenses.map { it.key })
    val alpha = app.dependencies.single()
    assertEquals("alpha" to listOf("Apache-2.0"), alpha.name to alpha.licenses.map { it.key })
    val beta = alpha.dependencies.single()
    assertEquals("beta" to listOf("MIT"), beta.name to beta.licenses.map { it.key })
    // A caller that asks while another collection runs waits for it, whatever an earlier run left.
    val analysis = DependencyAnalysis.getInstance(p)
    runBlocking {
      // Clearing first means getProjectMetadata cannot return the result of the import above.
      // UNDISPATCHED runs the launched body at once until it first suspends, so collection is
      // already underway when the request is made and must wait for it.
      analysis.clearProjectMetadata()
      launch(start = CoroutineStart.UNDISPATCHED) { analysis.run(AnalysisScope(p)) }
      assertEquals(pm.modules.map { it.name }, analysis.getProjectMetadata()?.modules?.map { it.name })
    }
  }

  @Test
  fun `a qodana spdx json baseline completes the metadata and seeds the exported document`() {
    val f = Fixture(tmp)
    f.artifact("org.a:alpha:1.0", licenses = APACHE, deps = listOf("org.b:beta:2.0"))
    f.artifact("org.b:beta:2.0", licenses = MIT)
    f.module("", "org.x:app:1.0", deps = listOf("org.a:alpha:1.0"))
    fun spdx(out: Path) = JsonParser.parseString(Files.readString(out.resolve("qodana.spdx.json"))).asJsonObject
    // The plug-in's own document, with a module that the project lacks, is taken back as the baseline.
    val baseline = spdx(f.describe(f.import(), "first"))
    val vend = Package.getSpdxId("vend", "1.0")
    listOf("""{"SPDXID":"SPDXRef-tool","name":"tool","versionInfo":"1.0","licenseConcluded":"(ISC OR MIT)","primaryPackagePurpose":"SOURCE"}""",
           """{"SPDXID":"$vend","name":"vend","versionInfo":"1.0","licenseConcluded":"BSD-2-Clause","primaryPackagePurpose":"LIBRARY"}""")
      .forEach { baseline.getAsJsonArray("packages").add(JsonParser.parseString(it)) }
    baseline.getAsJsonArray("relationships").add(JsonParser.parseString(
      """{"spdxElementId":"SPDXRef-tool","relationshipType":"DEPENDS_ON","relatedSpdxElement":"$vend"}"""))
    f.file("qodana.spdx.json", baseline.toString())
    val p = f.import()
    val pm = f.metadata(p)
    // Renders a dependency subtree as text; alpha with the single child beta gives
    // "alpha(beta())".
    fun Dependency.tree(): String = name + dependencies.joinToString(",", "(", ")") { it.tree() }
    assertEquals(mapOf("app" to listOf("alpha(beta())"), "tool" to listOf("vend()")), pm.modules.associate { m -> m.name to m.dependencies.map { it.tree() } })
    assertEquals(listOf("ISC", "MIT"), pm.modules.single { it.name == "tool" }.licenses.map { it.key })
    val doc = spdx(f.describe(p))
    // The exported document must keep the namespace of the baseline it was seeded from.
    assertEquals(baseline["documentNamespace"], doc["documentNamespace"])
    // Every id declared by a package or file, plus the document itself, may be a relationship end;
    // each relationship is then required to name only such ids at both ends.
    val ids = listOf("packages", "files").flatMap { doc.getAsJsonArray(it).map { e -> e.asJsonObject["SPDXID"].asString } } + "SPDXRef-DOCUMENT"
    doc.getAsJsonArray("relationships").map { it.asJsonObject }.forEach { r -> assertTrue(r["spdxElementId"].asString in ids && r["relatedSpdxElement"].asString in ids, r.toString()) }
  }

  @Test
  fun `core calls for other analyzers`() {
    val f = Fixture(tmp)
    // The parent of package.json is the package directory, which also receives the LICENSE file
    // below.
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
    // Reads projectMetadata.json in its compact form and expands it, checking that the alpha to
    // beta nesting survives the round trip.
    val json = Files.newBufferedReader(f.describe(f.import()).resolve("projectMetadata.json")).use { ProjectMetadataCompactJsonFile.read(it) }
    val alpha = json.toProjectMetadataJson().modules.single().dependencies.single()
    assertEquals(listOf("alpha", "beta"), listOf(alpha.name, alpha.dependencies.single().name))
  }
}
