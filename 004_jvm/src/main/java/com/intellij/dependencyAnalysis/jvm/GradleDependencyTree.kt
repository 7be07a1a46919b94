// Gradle data used: GradleDependencyNode.forModule(module) and a node's group, name, version, dependencies.
package com.intellij.dependencyAnalysis.jvm

import com.intellij.dependencyAnalysis.core.model.Dependency
import com.intellij.openapi.module.Module
import java.util.Collections
import java.util.IdentityHashMap
import org.jetbrains.plugins.gradle.model.GradleDependencyNode

/**
 * Arranges the module's dependencies by the Gradle data's dependency nodes: a node's children become
 * that dependency's children, and dependencies that no node names stay at the top.
 */
class GradleDependencyTree(private val module: Module, private val dependencies: List<Dependency>) {

  fun makeGradleDependencyTree(): List<Dependency> {
    val nodes = GradleDependencyNode.forModule(module)
    if (nodes.isEmpty()) return dependencies

    // associateBy keeps the last dependency for a repeated group:artifact:version.
    val dependencyCache = dependencies.associateBy { it.standardFullName.lowercase() }
    // By identity: the children set below change a dependency's hash code.
    val placed: MutableSet<Dependency> = Collections.newSetFromMap(IdentityHashMap())
    val top = nodes.flatMap { it.toDependencies(dependencyCache, placed, mutableListOf()) }.distinctByIdentity()
    return top + dependencies.filter { it !in placed }
  }

  /**
   * The dependency this node names, with the dependencies of its child nodes as children. A node
   * that names no dependency of the module gives its children's dependencies in its place.
   */
  private fun GradleDependencyNode.toDependencies(
    dependencyCache: Map<String, Dependency>,
    placed: MutableSet<Dependency>,
    path: MutableList<GradleDependencyNode>,
  ): List<Dependency> {
    // A node already on the path would close a cycle.
    if (path.any { it === this }) return emptyList()
    path += this
    val children = dependencies.flatMap { it.toDependencies(dependencyCache, placed, path) }.distinctByIdentity()
    path.removeAt(path.lastIndex)
    val dependency = dependencyCache["$group:$name:$version".lowercase()] ?: return children
    placed += dependency
    // A dependency named by several nodes keeps the longest list of children.
    if (children.size > dependency.dependencies.size) {
      dependency.dependencies = children
    }
    return listOf(dependency)
  }

  private fun List<Dependency>.distinctByIdentity(): List<Dependency> {
    val seen: MutableSet<Dependency> = Collections.newSetFromMap(IdentityHashMap())
    return filter { seen.add(it) }
  }
}
