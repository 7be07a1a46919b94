package com.intellij.dependencyAnalysis.core.utils

import com.intellij.dependencyAnalysis.core.model.Dependency

/**
 * Breaks dependency cycles: a child that is already on the current path keeps no dependencies of its own.
 */
fun fixCycle(dependencies: List<Dependency>) {
  dependencies.forEach {
    it.findCycle(mutableSetOf())
  }
}

// Returns true when this dependency is already on the current path (a cycle).
fun Dependency.findCycle(visited: MutableSet<String>): Boolean {
  if (visited.contains(identifier)) {
    return true
  }

  visited.add(identifier)
  val dependencies = dependencies.toMutableList()

  dependencies.indices.forEach {
    if (dependencies[it].findCycle(visited)) {
      dependencies[it] = dependencies[it].copy(dependencies = emptyList())
    }
  }

  this.dependencies = dependencies

  // Removed on the way back so only the current path counts; a dependency shared by two branches
  // is not cut.
  visited.remove(identifier)
  return false
}


fun List<Dependency>.getFlatUniqueDependencies(): List<Dependency> {
  val allDependencies = flatMap { it.flatDependency }
  // One entry per full name, keeping the one with the most dependencies
  val dependencyMap = mutableMapOf<String, Dependency>()
  for (dependency in allDependencies) {
    val name = dependency.fullName
    val oldDependency = dependencyMap.put(name, dependency)
    // On equal counts the later entry wins, since put already replaced it.
    if (oldDependency != null && oldDependency.dependencies.size > dependency.dependencies.size) {
      dependencyMap[name] = oldDependency
    }
  }
  return dependencyMap.values.toList().sortedBy(Dependency::fullName)
}

fun List<Dependency>.getFlatDependencies(): List<Dependency> {
  return flatMap(Dependency::flatDependency)
}

fun List<Dependency>.getOnlyTransitiveDependencies(): List<Dependency> {
  // Starts from the children, so a root appears only if some dependency reaches it again.
  return treeTraversal(flatMap(Dependency::dependencies))
}

fun List<Dependency>.getOnlyDirectDependencies(): List<Dependency> {
  return map { it.copy(dependencies = emptyList()) }
}

fun treeTraversal(collection: Collection<Dependency>): List<Dependency> {
  val dependencyQueue = collection.toMutableList()
  val seen = mutableMapOf<String, Dependency>()

  while (dependencyQueue.isNotEmpty()) {
    val dependency = dependencyQueue.removeAt(dependencyQueue.lastIndex)
    val fullName = dependency.standardFullName
    // Each standardFullName is expanded once, which ends the loop on cycles; the first copy popped
    // is kept.
    if (!seen.containsKey(fullName)) {
      dependencyQueue.addAll(dependency.dependencies)
      seen[fullName] = dependency
    }
  }

  return seen.values.toList()
}
