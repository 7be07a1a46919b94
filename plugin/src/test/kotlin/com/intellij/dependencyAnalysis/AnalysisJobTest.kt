package com.intellij.dependencyAnalysis

import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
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
    f.module("", "org.x:root:1.0", modules = listOf("app"), extra = "<organization><name>Acme</name></organization>")
    f.module("app", "org.x:app:1.1", parent = "org.x:root:1.0", deps = listOf("org.a:alpha:1.0"))
    f.file("LICENSE", MIT_TEXT)
    val pm = f.metadata(f.import())
    val app = pm.modules.single { it.name == "app" }
    assertEquals(f.dir.resolve("app").toString(), app.path)
    assertEquals("1.1", app.version)
    assertEquals("Organization: Acme", app.supplier.organization)
    assertEquals(listOf("MIT"), app.licenses.map { it.key })
    val alpha = app.dependencies.single()
    assertEquals("alpha" to listOf("Apache-2.0"), alpha.name to alpha.licenses.map { it.key })
    val beta = alpha.dependencies.single()
    assertEquals("beta" to listOf("MIT"), beta.name to beta.licenses.map { it.key })
  }
}
