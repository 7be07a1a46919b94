package com.intellij.dependencyAnalysis.jvm

import com.intellij.dependencyAnalysis.core.model.Dependency
import com.intellij.openapi.module.Module
import org.jetbrains.plugins.gradle.model.GradleDependencyNode

class GradleDependencyTree(private val module: Module, private val dependencies: List<Dependency>) {

  /**
   * Arranges the module's dependencies by the Gradle data's dependency nodes
   * (`GradleDependencyNode.forModule`): a node's children become that dependency's children, and
   * dependencies that no node names stay at the top.
   */
  fun makeGradleDependencyTree(): List<Dependency> {
    val nodes = GradleDependencyNode.forModule(module)
    if (nodes.isEmpty()) return dependencies

    // associateBy keeps the last dependency for a repeated group:artifact:version.
    val dependencyCache = dependencies.associateBy { it.standardFullName.lowercase() }
    val placed = mutableSetOf<String>()
    val top = nodes.flatMap { it.toDependencies(dependencyCache, placed) }.distinct()
    return top + dependencies.filter { it.standardFullName.lowercase() !in placed }
  }

  /**
   * The dependency this node names, with the dependencies of its child nodes as children. A node
   * that names no dependency of the module gives its children's dependencies in its place.
   */
  private fun GradleDependencyNode.toDependencies(dependencyCache: Map<String, Dependency>, placed: MutableSet<String>): List<Dependency> {
    val children = dependencies.flatMap { it.toDependencies(dependencyCache, placed) }.distinct()
    val key = "$group:$name:$version".lowercase()
    val dependency = dependencyCache[key] ?: return children
    placed += key
    // A dependency named by several nodes keeps the longest list of children.
    if (children.size > dependency.dependencies.size) {
      dependency.dependencies = children
    }
    return listOf(dependency)
  }
}
