// Stand-in for the analysis runner's qodana.yaml reader (snakeyaml).
package org.jetbrains.qodana.staticAnalysis.inspections.config

import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import org.yaml.snakeyaml.Yaml

/** What the runner reads from qodana.yaml: only the dependency-analysis section is used. */
data class QodanaYamlConfig(val dependencyAnalysis: DependencyAnalysisConfig? = null)

object QodanaYamlReader {
  fun load(path: Path): Result<QodanaYamlConfig> = runCatching {
    val root = Files.newBufferedReader(path).use { Yaml().load<Any?>(it) } ?: emptyMap<String, Any?>()
    require(root is Map<*, *>) { "$path: not a YAML map" }
    QodanaYamlConfig((root["dependencyAnalysis"] as? Map<*, *>)?.let { DependencyAnalysisConfig.fromMap(it) })
  }
}

/** The project's qodana.yaml (or .yml), null without one; a rule both allowing and prohibiting a license is rejected. */
fun getQodanaAnalysisConfig(project: Project): QodanaYamlConfig? {
  val root = Paths.get(project.basePath ?: return null)
  val file = listOf("qodana.yaml", "qodana.yml").map { root.resolve(it) }.firstOrNull { Files.isRegularFile(it) } ?: return null
  return QodanaYamlReader.load(file).getOrThrow().also { cfg ->
    cfg.dependencyAnalysis?.licenseRules?.forEach { rule ->
      val both = rule.allowed.intersect(rule.prohibited.toSet())
      require(both.isEmpty()) { "$file: license rule for ${rule.keys} both allows and prohibits $both" }
    }
  }
}
