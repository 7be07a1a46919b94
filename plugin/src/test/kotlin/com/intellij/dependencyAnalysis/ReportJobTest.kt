/*
 * Checks the full set of report files that Fixture.describe writes for a project whose app uses
 * alpha, which in turn uses beta. It also checks the two layouts of projectMetadata.json: compact
 * version 3.0.0 by default, and nested version 2.0.0 while the qodana.license.audit.v2 property is
 * true.
 */
package com.intellij.dependencyAnalysis

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ReportJobTest {
  @TempDir lateinit var tmp: Path

  @Test
  fun `the describer writes every report, projectMetadata json compact unless v2 is asked for`() {
    val f = Fixture(tmp)
    f.artifact("org.a:alpha:1.0", licenses = APACHE, deps = listOf("org.b:beta:2.0"))
    f.artifact("org.b:beta:2.0", licenses = MIT)
    f.module("", "org.x:app:1.0", deps = listOf("org.a:alpha:1.0"))
    f.file("LICENSE", MIT_TEXT)
    val p = f.import()
    val out = f.describe(p)
    val lists = listOf("json", "csv", "html", "xml", "md").map { "thirdPartySoftwareList.$it" }
    // Comparing sorted names makes the check independent of listing order, while any missing or
    // extra file still fails it.
    assertEquals((lists + listOf("qodana.spdx.json", "third-party-libraries.json", "projectMetadata.json", "licenseDict.json", "licenseRules.json")).sorted(),
                 Files.list(out).use { s -> s.map { it.fileName.toString() }.sorted().toList() })
    (lists + "third-party-libraries.json").forEach { n -> Files.readString(out.resolve(n)).let { assertTrue("alpha" in it && "beta" in it && "Apache-2.0" in it, n) } }
    fun json(dir: Path) = JsonParser.parseString(Files.readString(dir.resolve("projectMetadata.json"))).asJsonObject
    val compact = json(out)
    assertEquals("3.0.0", compact["version"].asString)
    assertEquals(setOf("alpha", "beta"), compact["dependencies"].asJsonObject.entrySet().map { (it.value as JsonObject)["name"].asString }.toSet())
    System.setProperty("qodana.license.audit.v2", "true")
    // The property is cleared in finally so a failing describe cannot leave v2 on for later tests.
    val full = try { json(f.describe(p, "v2")) } finally { System.clearProperty("qodana.license.audit.v2") }
    assertEquals("2.0.0", full["version"].asString)
    // In v2 the tree stays nested: the single module holds alpha, and beta sits under alpha.
    val alpha = full["modules"].asJsonArray.single().asJsonObject["dependencies"].asJsonArray.single().asJsonObject
    assertEquals("beta", alpha["dependencies"].asJsonArray.single().asJsonObject["name"].asString)
  }
}
