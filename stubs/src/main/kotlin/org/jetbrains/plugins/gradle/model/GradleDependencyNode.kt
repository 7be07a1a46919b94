// Stand-in for the host Gradle plug-in's resolved dependency nodes (plain data a Gradle import or a test fills).
package org.jetbrains.plugins.gradle.model

import com.intellij.openapi.externalSystem.model.Key
import com.intellij.openapi.module.Module
import org.jetbrains.plugins.gradle.util.GradleUtil

/** One resolved dependency `group:name:version` with the dependencies it brings; the module's data node holds the direct ones as children under [KEY]. */
class GradleDependencyNode(
  val group: String,
  val name: String,
  val version: String,
  val dependencies: MutableList<GradleDependencyNode> = mutableListOf(),
) {
  companion object {
    @JvmField val KEY = Key<GradleDependencyNode>("GRADLE_DEPENDENCY_NODE")

    /** The direct dependency nodes of [module]'s Gradle data (empty without Gradle data). */
    @JvmStatic
    fun forModule(module: Module): List<GradleDependencyNode> =
      GradleUtil.findGradleModuleData(module)?.children.orEmpty().filter { it.key == KEY }.map { it.data as GradleDependencyNode }
  }
}
