package com.intellij.dependencyAnalysis

import com.intellij.analysis.AnalysisScope
import com.intellij.codeInspection.GlobalInspectionTool
import com.intellij.codeInspection.InspectionManager
import com.intellij.codeInspection.ProblemDescriptionsProcessor
import com.intellij.codeInspection.ex.GlobalInspectionContextBase
import com.intellij.dependencyAnalysis.core.inspection.InspectionConfig
import com.intellij.dependencyAnalysis.core.model.DependencyAnalysis
import com.intellij.dependencyAnalysis.core.model.DependencyAnalysisDescriber
import com.intellij.dependencyAnalysis.core.model.ProjectMetadata
import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking

const val APACHE = "<license><name>Apache License, Version 2.0</name><url>https://www.apache.org/licenses/LICENSE-2.0.txt</url></license>"
const val GPL = "<license><name>GNU General Public License v3.0</name><url>https://www.gnu.org/licenses/gpl-3.0.html</url></license>"
const val MIT = "<license><name>MIT License</name><url>https://opensource.org/licenses/MIT</url></license>"
val MIT_TEXT = """MIT License

Permission is hereby granted, free of charge, to any person obtaining a copy of this software and associated
documentation files (the "Software"), to deal in the Software without restriction.
THE SOFTWARE IS PROVIDED "AS IS", WITHOUT WARRANTY OF ANY KIND, EXPRESS OR IMPLIED.
"""

/**
 * A Maven project in [root]/p and its local repository in [root]/repo. Coordinates are `g:a:v`; a dependency may add
 * `:scope`. Each `<dependency>` of a written pom stands on its own line, so a test can name the line of a declaration.
 * The plug-in caches what it finds for an artifact by its coordinates for the JVM's life: within one test class, give
 * artifacts of other content other coordinates.
 */
class Fixture(val root: Path) {
  val repo: Path = root.resolve("repo")
  val dir: Path = root.resolve("p")

  fun write(path: Path, text: String): Path = path.also { Files.createDirectories(it.parent); Files.writeString(it, text) }
  fun file(rel: String, text: String): Path = write(dir.resolve(rel), text)

  fun pom(gav: String, parent: String? = null, deps: List<String> = emptyList(), modules: List<String> = emptyList(),
          licenses: String = "", extra: String = "", packaging: String = "jar"): String {
    fun coords(c: String) = c.split(':').let { p ->
      "<groupId>${p[0]}</groupId><artifactId>${p[1]}</artifactId>" + (if (p[2].isEmpty()) "" else "<version>${p[2]}</version>") + (p.getOrNull(3)?.let { "<scope>$it</scope>" } ?: "")
    }
    return listOfNotNull(
      "<?xml version=\"1.0\"?>", "<project>", "<modelVersion>4.0.0</modelVersion>",
      parent?.let { "<parent>${coords(it)}</parent>" }, coords(gav),
      "<packaging>$packaging</packaging>",
      extra.ifEmpty { null }, licenses.ifEmpty { null }?.let { "<licenses>$it</licenses>" },
      modules.ifEmpty { null }?.let { "<modules>" + it.joinToString("") { m -> "<module>$m</module>" } + "</modules>" },
      "<dependencies>", *deps.map { "<dependency>${coords(it)}</dependency>" }.toTypedArray(), "</dependencies>", "</project>", "",
    ).joinToString("\n")
  }

  /** An artifact in the local repository: its pom and (unless [jar] is null) a jar holding [jar]'s entries. */
  fun artifact(gav: String, licenses: String = "", parent: String? = null, deps: List<String> = emptyList(), extra: String = "",
               jar: Map<String, String>? = emptyMap()) {
    val (g, a, v) = gav.split(':')
    val base = repo.resolve(g.replace('.', '/')).resolve(a).resolve(v)
    write(base.resolve("$a-$v.pom"), pom(gav, parent, deps, licenses = licenses, extra = extra, packaging = if (jar == null) "pom" else "jar"))
    if (jar != null) ZipOutputStream(Files.newOutputStream(base.resolve("$a-$v.jar"))).use { z ->
      (jar + ("META-INF/MANIFEST.MF" to "Manifest-Version: 1.0\n")).forEach { (n, t) -> z.putNextEntry(ZipEntry(n)); z.write(t.toByteArray()); z.closeEntry() }
    }
  }

  /** A module pom at [rel] (a folder under the project, "" for the root). */
  fun module(rel: String, gav: String, parent: String? = null, deps: List<String> = emptyList(), modules: List<String> = emptyList(),
             extra: String = ""): Path =
    file(if (rel.isEmpty()) "pom.xml" else "$rel/pom.xml",
         pom(gav, parent, deps, modules, extra = extra, packaging = if (modules.isEmpty()) "jar" else "pom"))

  /** The project as the host imports it, in a fresh state of the inspection switches. */
  fun import(): Project {
    InspectionConfig.DEPENDENCY_TREE_STATUS = true; InspectionConfig.PACKAGE_SEARCH_STATUS = true
    InspectionConfig.CHECK_PACKAGE_URL_STATUS = false; InspectionConfig.RAISE_PROBLEMS = false
    System.setProperty("maven.repo.local", repo.toString())
    return scan.importMavenProject(dir)
  }

  fun metadata(project: Project): ProjectMetadata = runBlocking {
    DependencyAnalysis.getInstance(project).run(AnalysisScope(project))
    DependencyAnalysis.getInstance(project).getProjectMetadata()!!
  }

  /** The problems [tool] reports over the whole project, as `path:line: LEVEL: message` lines. */
  fun inspect(project: Project, tool: GlobalInspectionTool): List<String> {
    val processor = ProblemDescriptionsProcessor()
    tool.runInspection(AnalysisScope(project), InspectionManager.getInstance(project), GlobalInspectionContextBase(project), processor)
    return processor.problems.map { it.toString() }
  }

  /** The describer's reports in [root]/[name], after the analysis (as the inspections run it first in a scan). */
  fun describe(project: Project, name: String = "out"): Path = root.resolve(name).also { out ->
    metadata(project)
    runBlocking { DependencyAnalysisDescriber().run { describe(out, project); describeAfterWork(out, project) } }
  }
}
