package com.intellij.dependencyAnalysis

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.intellij.dependencyAnalysis.core.export.SpdxExporter
import com.intellij.dependencyAnalysis.core.export.ThirdPartyDependencies
import com.intellij.dependencyAnalysis.core.model.DependencyManager
import com.intellij.dependencyAnalysis.core.model.LicenseAuditSummary
import com.intellij.dependencyAnalysis.core.model.ProjectMetadata
import com.intellij.dependencyAnalysis.core.model.ProjectMetadataCompactJsonFile
import com.intellij.dependencyAnalysis.core.model.toProjectMetadataJson
import com.jetbrains.themis.License
import com.jetbrains.themis.LicenseTagType
import java.io.StringReader
import java.io.StringWriter
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import javax.xml.parsers.DocumentBuilderFactory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.w3c.dom.Element

class ExportRulesTest {
  /**
   * Builds the export object for the format name type, with exclude holding name patterns, and
   * returns its serialised text.
   */
  private fun ProjectMetadata.doc(type: String, exclude: Set<String> = emptySet()) =
    StringWriter().also { ThirdPartyDependencies.createSbomObject(this, type, exclude).serializeAsDocument(it) }.toString()

  @Test
  fun listFormatsKeepDetectedLicensesAndHonourExcludes() {
    // The project name holds <, & and >, and alpha's URL holds &, so each format's escaping is
    // exercised; beta has only UNKNOWN, and delta mixes UNKNOWN with a real key.
    val pm = metadata("Demo <&> app", "m" to listOf(
      dep("alpha", keys = listOf("MIT", "Apache-2.0"), url = "https://a.example/?x=1&y=2"), dep("beta", keys = listOf("UNKNOWN")),
      dep("delta", keys = listOf("UNKNOWN", "BSD-3-Clause")), dep("gamma"), dep("epsilon")))
    // "gam*" is a wildcard that removes gamma; "epsilon" removes only that exact name.
    val exclude = setOf("gam*", "epsilon")
    // Only alpha and delta survive: beta, whose only key is UNKNOWN, is dropped, and delta keeps
    // just BSD-3-Clause; alpha's keys come out sorted and joined with " AND " although they were
    // given as MIT, Apache-2.0.
    assertEquals("\"Dependency\",\"Version\",\"License\"\n\"alpha\",\"1.0\",\"Apache-2.0 AND MIT\"\n\"delta\",\"1.0\",\"BSD-3-Clause\"",
                 pm.doc("csv", exclude))
    assertEquals(listOf("alpha", "delta"), JsonParser.parseString(pm.doc("json", exclude)).asJsonArray.map { it.asJsonObject["name"].asString })

    // Markdown keeps the project name unescaped in the intro line, unlike the XML and HTML formats
    // below.
    val md = pm.doc("md", exclude).lines()
    assertEquals("# Third-party software list", md[0])
    assertTrue(md.any { it == "This page lists the third-party software dependencies used in Demo <&> app" })
    val table = md.filter { it.startsWith("|") }
    // Four pipe rows: header, separator, alpha and delta.
    assertEquals(4, table.size)
    // All table rows must have equal length, so cells are padded; the message prints the table
    // when this fails.
    assertEquals(1, table.map { it.length }.distinct().size, table.joinToString("\n"))
    // Splits a row on pipes and drops the empty pieces before the first and after the last pipe.
    fun cells(row: String) = row.split("|").map { it.trim() }.filter { it.isNotEmpty() }
    assertEquals(listOf("[alpha](https://a.example/?x=1&y=2)", "1.0",
                        "[Apache-2.0](https://www.apache.org/licenses/LICENSE-2.0) <br/> [MIT](https://opensource.org/licenses/MIT)"), cells(table[2]))
    assertEquals(listOf("delta", "1.0", "[BSD-3-Clause](https://opensource.org/licenses/BSD-3-Clause)"), cells(table[3]))

    // Turns off loading of an external DTD so parsing needs no network access.
    val factory = DocumentBuilderFactory.newInstance().apply { setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false) }
    val xml = factory.newDocumentBuilder().parse(pm.doc("xml", exclude).byteInputStream()).documentElement
    // getAttribute returns the unescaped value, so equality with the raw name proves the escaping
    // round-trips.
    assertEquals("Third-Party Software used in Demo <&> app", xml.getAttribute("title"))
    val rows = xml.getElementsByTagName("tr")
    // Three rows: the header, alpha and delta.
    assertEquals(3, rows.length)
    // Row 1 is alpha; its anchors come in order as the name link, then one link per license.
    val alphaCells = (rows.item(1) as Element).getElementsByTagName("a")
    assertEquals(listOf("alpha" to "https://a.example/?x=1&y=2", "Apache-2.0" to "https://www.apache.org/licenses/LICENSE-2.0",
                        "MIT" to "https://opensource.org/licenses/MIT"),
                 (0 until alphaCells.length).map { (alphaCells.item(it) as Element).let { a -> a.textContent to a.getAttribute("href") } })

    val html = pm.doc("html", exclude)
    // HTML escapes the name in the title and turns & in the href into &amp;.
    assertTrue(html.contains("<title>Third-Party Software used in Demo &lt;&amp;&gt; app</title>"), html)
    assertTrue(html.contains("<tr><td><a href=\"https://a.example/?x=1&amp;y=2\">alpha</a></td><td>1.0</td><td>" +
                             "<a href=\"https://www.apache.org/licenses/LICENSE-2.0\">Apache-2.0</a><br/><a href=\"https://opensource.org/licenses/MIT\">MIT</a></td></tr>"), html)
    assertTrue(html.contains("<tr><td>delta</td><td>1.0</td><td><a href=\"https://opensource.org/licenses/BSD-3-Clause\">BSD-3-Clause</a></td></tr>"), html)
    // Excluded entries and the UNKNOWN-only beta must be absent from the page.
    assertFalse(html.contains("gamma") || html.contains("epsilon") || html.contains(">beta<"), html)

    val spdx = JsonParser.parseString(pm.doc("qodana.spdx", exclude)).asJsonObject
    assertEquals(listOf("Demo <&> app", "m", "g:alpha", "g:beta", "g:delta"), spdx["packages"].asJsonArray.map { it.asJsonObject["name"].asString })
    assertEquals(listOf("alpha", "beta", "delta"), spdx["relationships"].asJsonArray.map { it.asJsonObject["relatedSpdxElement"].asString }
      .filter { it.endsWith("-1.0") }.map { it.removePrefix("SPDXRef-").removeSuffix("-1.0") })
  }

  @Test
  fun spdxDocumentFromMetadata(@TempDir dir: Path) {
    // A real file gives the exporter something to hash for the checksum checked below.
    val mitFile = Files.writeString(dir.resolve("LICENSE"), MIT_TEXT)
    val eula = License("Acme-EULA", name = "Acme EULA", text = "Acme terms", path = Files.writeString(dir.resolve("COPYING"), "Acme terms").toString())
    // alpha carries an npm subtree: child, with only UNKNOWN, and below it leaf.
    val alpha = dep("alpha", url = "https://a.example", children = listOf(dep("child", keys = listOf("UNKNOWN"), type = DependencyManager.npm,
                                                                                    children = listOf(dep("leaf", type = DependencyManager.npm)))))
      .apply { licenses = listOf(lic("MIT", mitFile.toString())) }
    // beta mixes a standard license that has no file with the custom one that has a file.
    val beta = dep("beta").apply { licenses = listOf(lic("Apache-2.0"), eula) }
    val pm = metadata("demo", "core" to listOf(alpha, beta))
    // Exports afresh on each call, so the namespace can be compared across two runs at the end.
    fun export() = JsonParser.parseString(StringWriter().also { SpdxExporter(pm).serializeAsDocument(it) }.toString()).asJsonObject
    val doc = export()
    // Keyed by name: alpha and beta carry the "g:" prefix while the npm child and leaf keep plain
    // names.
    val packages = doc["packages"].asJsonArray.associate { it.asJsonObject["name"].asString to it.asJsonObject }
    assertEquals(setOf("demo", "core", "g:alpha", "child", "leaf", "g:beta"), packages.keys)
    fun JsonObject.s(k: String) = get(k)?.asString
    with(packages.getValue("g:alpha")) {
      // filesAnalyzed is "true" for alpha, whose MIT license has a file; the supplier is
      // NOASSERTION.
      assertEquals(listOf("SPDXRef-alpha-1.0", "MIT", "MIT", "true", "1.0", "https://a.example", "NOASSERTION"),
                   listOf(s("SPDXID"), s("licenseConcluded"), s("licenseDeclared"), s("filesAnalyzed"), s("versionInfo"), s("homepage"), s("supplier")))
    }
    with(packages.getValue("g:beta")) {
      // With two licenses, the concluded value is their OR expression while the declared value
      // names only the custom license.
      assertEquals("(Apache-2.0 OR LicenseRef-Acme-EULA)" to "LicenseRef-Acme-EULA", s("licenseConcluded") to s("licenseDeclared"))
      // beta has no URL, so the homepage field is absent rather than empty.
      assertNull(s("homepage"))
    }
    // An UNKNOWN-only package gets NOASSERTION and no analysed files.
    assertEquals(listOf("NOASSERTION", "false"), packages.getValue("child").let { listOf(it.s("licenseConcluded"), it.s("filesAnalyzed")) })
    // The root package is concluded MIT, declared NOASSERTION and marked as SOURCE.
    assertEquals(listOf("SPDXRef-demo", "MIT", "NOASSERTION", "SOURCE"),
                 packages.getValue("demo").let { listOf(it.s("SPDXID"), it.s("licenseConcluded"), it.s("licenseDeclared"), it.s("primaryPackagePurpose")) })
    assertTrue(doc["hasExtractedLicensingInfos"].asJsonArray.map { it.asJsonObject.let { e -> e.s("licenseId") + "=" + e.s("extractedText") } }
                 .contains("LicenseRef-Acme-EULA=Acme terms"))

    val files = doc["files"].asJsonArray.associate { it.asJsonObject.s("SPDXID") to it.asJsonObject }
    // One file entry per license that has a path, with id <package id>-<license id>; Apache-2.0
    // has no path and so gets none.
    assertEquals(setOf("SPDXRef-alpha-1.0-MIT", "SPDXRef-beta-1.0-LicenseRef-Acme-EULA"), files.keys)
    with(files.getValue("SPDXRef-alpha-1.0-MIT")) {
      // Expected checksum is the lowercase hex SHA-256 of the license file's bytes.
      val sha = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(mitFile)).joinToString("") { "%02x".format(it) }
      // The file name is relative, made of "./", the temp folder's own name and the file name.
      assertEquals("./${dir.fileName}/LICENSE", s("fileName"))
      assertEquals(sha, get("checksums").asJsonArray[0].asJsonObject.s("checksumValue"))
      assertEquals("TEXT", get("fileTypes").asJsonArray[0].asString)
    }
    val relations = doc["relationships"].asJsonArray.map { it.asJsonObject.let { r -> "${r.s("spdxElementId")} ${r.s("relationshipType")} ${r.s("relatedSpdxElement")}" } }
    // Order: the document describes the root, the root contains the module, the module depends on
    // its direct dependencies, nested depends-on links follow the tree, and contains links for the
    // license files come last.
    assertEquals(listOf("SPDXRef-DOCUMENT DESCRIBES SPDXRef-demo", "SPDXRef-demo CONTAINS SPDXRef-core", "SPDXRef-core DEPENDS_ON SPDXRef-alpha-1.0",
                        "SPDXRef-core DEPENDS_ON SPDXRef-beta-1.0", "SPDXRef-alpha-1.0 DEPENDS_ON SPDXRef-child-1.0",
                        "SPDXRef-child-1.0 DEPENDS_ON SPDXRef-leaf-1.0",
                        "SPDXRef-alpha-1.0 CONTAINS SPDXRef-alpha-1.0-MIT", "SPDXRef-beta-1.0 CONTAINS SPDXRef-beta-1.0-LicenseRef-Acme-EULA"), relations)
    assertTrue(doc.s("documentNamespace")!!.startsWith("https://demo-"))
    // Two exports of the same metadata must yield the same namespace, so it carries no random or
    // time-based part.
    assertEquals(doc.s("documentNamespace"), export().s("documentNamespace"))
  }

  @Test
  fun compactProjectMetadataRoundTripAndSummary() {
    val a = dep("a", children = listOf(dep("c", keys = listOf("Apache-2.0"))))
    // a's default license is tagged prohibited for MIT, which should count as an issue in the
    // summary.
    a.licenses.single().addTag(LicenseTagType.Prohibited, "MIT")
    // a sits under both m1 and m2, b has only NONE, and the project license is tagged Unknown.
    val pm = metadata("demo", "m1" to listOf(a, dep("b", keys = listOf("NONE"))), "m2" to listOf(a),
                      licenses = listOf(lic("MIT").apply { addTag(LicenseTagType.Unknown, "") }))
    pm.modules[0].licenses = listOf(lic("MIT").apply { addTag(LicenseTagType.Uncategorized, "x") })
    pm.modules[1].licenses = listOf(lic("MIT"))
    val compact = pm.toProjectMetadataJson().toCompactJson()
    // Expected totals for three issues, two detected licenses and one undetected.
    assertEquals(LicenseAuditSummary(totalIssues = 3, detectedLicenses = 2, undetectedLicenses = 1), compact.summary)
    // Three dependency entries although a is listed under two modules, so a is stored once.
    assertEquals(3, compact.dependencies!!.size)
    // m1's first reference and m2's only reference point to the same stored entry.
    assertEquals(compact.projectMetadata.modules!![0].dependenciesRefs!!.first(), compact.projectMetadata.modules!![1].dependenciesRefs!!.single())


    val empty = metadata("e", "m" to emptyList(), licenses = emptyList()).toProjectMetadataJson().toCompactJson()
    // With no dependencies the field is null rather than an empty list.
    assertNull(empty.dependencies)
    assertEquals(LicenseAuditSummary(0, 0, 0), empty.summary)
    // Writes the compact JSON and reads it back, so an empty model must survive the round trip
    // with its module kept.
    val emptyBack = ProjectMetadataCompactJsonFile.read(StringReader(StringWriter().also(empty::write).toString())).toProjectMetadataJson()
    assertEquals(listOf("m"), emptyBack.modules.map { it.name })
    assertTrue(emptyBack.modules.single().dependencies.isEmpty())
  }
}
