/*
 * Checks model rules on hand-built data with no project import: supplier naming, cycle cutting and
 * flattening of dependency trees, config validation, license overrides, and license fallbacks for
 * PyPI, npm and unknown packages. The top-level helpers lic, dep and metadata build the License,
 * Dependency and ProjectMetadata values. The tree test saves and restores the global
 * InspectionConfig.DEPENDENCY_TREE_STATUS flag around its checks.
 */
package com.intellij.dependencyAnalysis

import com.intellij.dependencyAnalysis.core.inspection.InspectionConfig
import com.intellij.dependencyAnalysis.core.model.Dependency
import com.intellij.dependencyAnalysis.core.model.DependencyAnalysisException
import com.intellij.dependencyAnalysis.core.model.DependencyManager
import com.intellij.dependencyAnalysis.core.model.ModuleMetadata
import com.intellij.dependencyAnalysis.core.model.PackageDependency
import com.intellij.dependencyAnalysis.core.model.getLicense
import com.intellij.dependencyAnalysis.core.model.ProjectMetadata
import com.intellij.dependencyAnalysis.core.model.Supplier
import com.intellij.dependencyAnalysis.core.model.load
import com.intellij.dependencyAnalysis.core.model.toLicense
import com.intellij.dependencyAnalysis.core.utils.fixCycle
import com.intellij.dependencyAnalysis.core.utils.getFlatUniqueDependencies
import com.intellij.dependencyAnalysis.core.utils.getOnlyTransitiveDependencies
import com.intellij.dependencyAnalysis.jvm.toSupplier
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.jetbrains.themis.Detector
import com.jetbrains.themis.License
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.apache.maven.model.Developer
import org.apache.maven.model.Model
import org.apache.maven.model.Organization
import org.jetbrains.qodana.staticAnalysis.inspections.config.DependencyAnalysisConfig
import org.jetbrains.qodana.staticAnalysis.inspections.config.DependencyAnalysisConfig.LicenseOverride
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/**
 * A key known to Detector yields its Detector entry, and any other key yields a bare License;
 * either way path is replaced by the argument.
 */
fun lic(key: String, path: String? = null): License = (Detector.getLicenseByKey(key) ?: License(key)).copy(path = path)

/**
 * id is g:name with no version, while fullName, as the tests read it, adds the version, so g:a:1.0
 * and g:a:2.0 share an id but differ by fullName.
 */
fun dep(name: String, version: String = "1.0", keys: List<String> = listOf("MIT"), url: String = "",
        children: List<Dependency> = emptyList(), type: DependencyManager = DependencyManager.Maven, module: String = "m") =
  Dependency(id = "g:$name", name = name, originalVersion = version, module = module, type = type, paths = emptyList(),
             homepageUrl = url, licenses = keys.map { lic(it) }, dependencies = children)

/**
 * Every module gets the project's licenses; a pair of m and its deps becomes module m under
 * /work/<name>/m.
 */
fun metadata(name: String, vararg modules: Pair<String, List<Dependency>>, licenses: List<License> = listOf(lic("MIT"))): ProjectMetadata {
  val project = Project(name, "/work/$name")
  return ProjectMetadata(name = name, path = "/work/$name", projectLicenses = licenses, modules = modules.map { (m, deps) ->
    ModuleMetadata(Module(m, project, Path.of("/work/$name/$m/$m.iml")), m, "/work/$name/$m", licenses, deps)
  })
}

class RulesTest {
  @Test
  fun supplierRules() {
    assertEquals("Organization: Google LLC", Supplier(organization = "Organization: google inc").name)
    // An organization outranks authors, and a bare name gets the Organization: prefix.
    assertEquals("Organization: Acme", Supplier(organization = "Acme", authors = "Jane").name)
    assertEquals("Organization: The Apache Software Foundation", Supplier(artifactId = "commons-apache-io").name)
    assertEquals("NOASSERTION", Supplier(artifactId = "guava").name)
    // Authors outrank a description and gain the Person: prefix.
    assertEquals("Person: Jane", Supplier(authors = "Jane", description = "made at Google").name)
    // An author text naming a known company maps to that company's canonical name, which the test
    // expects without a prefix.
    assertEquals("Microsoft Corporation", Supplier(authors = "Person: Microsoft team").name)
    assertEquals("Organization: JetBrains s.r.o.", Supplier(description = "a JetBrains tool").name)
    assertEquals("NOASSERTION", Supplier(description = "a tool").name)
    assertEquals("Organization: Google LLC", Supplier(organization = "apache-google").name)
    assertEquals("fixed", Supplier(organization = "Acme", defaultValue = "fixed").name)

    val pom = Model().apply {
      developers = listOf(Developer().apply { name = "Google team"; email = "a@x.org" }, Developer().apply { name = " "; email = "b@x.org" })
    }
    // A developer name matching a known company becomes the organization, while authors list every
    // developer's email, including the one with a blank name.
    pom.toSupplier().let {
      assertEquals("Organization: Google LLC", it.organization)
      assertEquals("Person: a@x.org, b@x.org", it.authors)
    }
    pom.organization = Organization().apply { name = "Acme" }
    assertEquals("Organization: Acme", pom.toSupplier().name)
  }

  @Test
  fun cycleFixingAndTreeFlattening() {
    val b = dep("b")
    val a = dep("a", children = listOf(b))
    // Closing the loop here makes a and b a cycle, while r1 and r2 share c without one.
    b.dependencies = listOf(a)
    val d = dep("d")
    val c = dep("c", children = listOf(d))
    val r1 = dep("r1", children = listOf(c))
    val r2 = dep("r2", children = listOf(c))
    fixCycle(listOf(a, r1, r2))
    // The a under b has no children while a itself keeps b, so the cut node must be a separate
    // object from a.
    val cut = a.dependencies.single().dependencies.single()
    assertEquals("a", cut.name)
    assertTrue(cut.dependencies.isEmpty())
    // The shared c keeps d under both roots: a diamond is not treated as a cycle.
    assertEquals(listOf(d), r1.dependencies.single().dependencies)
    assertEquals(listOf(d), r2.dependencies.single().dependencies)

    val cBare = dep("c")
    val flat = listOf(cBare, r1, dep("a", "2.0")).getFlatUniqueDependencies()
    assertEquals(listOf("g:a:2.0", "g:c:1.0", "g:d:1.0", "g:r1:1.0"), flat.map { it.fullName })
    // For g:c:1.0 the list keeps the c found inside r1, not the childless cBare listed first;
    // results are ordered by fullName.
    assertSame(c, flat[1])
    // d is also a root here but still counts, being reached under r1.
    assertEquals(setOf("c", "d"), listOf(r1, d).getOnlyTransitiveDependencies().map { it.name }.toSet())

    val pm = metadata("p", "m1" to listOf(r1, dep("x")), "m2" to listOf(dep("x", module = "m2"), dep("x", "2.0", module = "m2")))
    val saved = InspectionConfig.DEPENDENCY_TREE_STATUS
    try {
      InspectionConfig.DEPENDENCY_TREE_STATUS = true
      // Three x entries collapse to two ids because x 1.0 in m1 and x 1.0 in m2 share name and
      // version; the flat result is ordered by id.
      assertEquals(listOf("g:c", "g:d", "g:r1", "g:x", "g:x"), pm.getDependencies(true).map { it.id })
      // Without flattening, each module's top-level list is kept as is, duplicates included.
      assertEquals(listOf("r1", "x", "x", "x"), pm.getDependencies(false).map { it.name })
      assertEquals(1, pm.getDependencies(false).first().dependencies.size)
      InspectionConfig.DEPENDENCY_TREE_STATUS = false
      assertTrue(pm.getDependencies(false).all { it.dependencies.isEmpty() })
    } finally {
      InspectionConfig.DEPENDENCY_TREE_STATUS = saved
    }
  }

  @Test
  fun configValidationAndLicenseOverrides(@TempDir dir: Path) {
    fun load(yaml: String) = runBlocking { DependencyAnalysisConfig.load(Files.writeString(dir.resolve("q.yaml"), yaml)) }
    val ok = load("dependencyAnalysis:\n  licenseRules:\n    - keys: [MIT]\n      allowed: [MPL-2.0]\n      prohibited: [EPL-2.0]\n")
    assertEquals(listOf("EPL-2.0"), ok.licenseRules.single().prohibited)
    val noKeys = assertThrows<DependencyAnalysisException> { load("dependencyAnalysis:\n  licenseRules:\n    - allowed: [MIT]\n") }
    assertTrue(noKeys.message!!.contains("no or invalid keys"), noKeys.message)
    // An empty string among the keys is rejected as well.
    assertThrows<DependencyAnalysisException> { load("dependencyAnalysis:\n  licenseRules:\n    - keys: [MIT, '']\n") }

    // A known key takes its url and name from the catalog unless a url is given.
    val mit = LicenseOverride("MIT").toLicense()
    assertEquals("https://opensource.org/licenses/MIT" to "MIT License", mit.url to mit.name)
    assertEquals("https://x.org/mit", LicenseOverride("MIT", "https://x.org/mit").toLicense().url)
    val own = LicenseOverride("Acme-Internal-1", "https://acme.org/l").toLicense()
    assertEquals(License(key = "Acme-Internal-1", url = "https://acme.org/l"), own)
    // Converting the override registers the unknown key with Detector, so later lookups in the
    // same JVM find it.
    assertEquals("Acme-Internal-1", Detector.getLicenseByKey("Acme-Internal-1")?.key)
  }

  @Test
  fun packageDataLicenseFallbacks(@TempDir dir: Path) = runBlocking {
    fun write(rel: String, text: String) = Files.writeString(Files.createDirectories(dir.resolve(rel).parent).resolve(dir.resolve(rel).fileName), text)
    write("py/foo-1.2.dist-info/LICENSE", MIT_TEXT)
    write("npm/bar/package.json", """{"license":"ISC"}""")
    write("site/blob/master/LICENSE.txt", APACHE_NOTICE)
    suspend fun keys(p: PackageDependency, type: DependencyManager) = p.getLicense(type).map { it.key }
    // The package path py/foo has no files; the MIT comes from the foo-1.2.dist-info folder beside
    // it, found by name and version.
    assertEquals(listOf("MIT"), keys(PackageDependency("1.2", "foo", "$dir/py/foo"), DependencyManager.PyPi))
    assertEquals(listOf("ISC"), keys(PackageDependency("1", "bar", "$dir/npm/bar"), DependencyManager.npm))
    // An explicit license list outranks package.json.
    assertEquals(listOf("BSD-2-Clause"), keys(PackageDependency("1", "bar", "$dir/npm/bar", license = listOf("BSD-2-Clause")), DependencyManager.npm))
    // With no path and a homepage that does not exist, the license comes from
    // blob/master/LICENSE.txt under the repository URL minus .git.
    assertEquals(listOf("Apache-2.0"), keys(PackageDependency("1", "baz", homepage = "${dir.toUri()}nothing", repository = "${dir.toUri()}site.git"),
                                            DependencyManager.Unknown))
  }
}
