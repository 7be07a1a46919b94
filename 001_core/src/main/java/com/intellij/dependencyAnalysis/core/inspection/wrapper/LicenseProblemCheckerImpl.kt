package com.intellij.dependencyAnalysis.core.inspection.wrapper

import com.intellij.dependencyAnalysis.core.model.Dependency
import com.intellij.dependencyAnalysis.core.model.DependencyDeclaration

// Falls back to the ancestor's declaration when the dependency itself is not declared
internal fun getGoDeclaration(listDeclaration: List<DependencyDeclaration>, dependency: Dependency, ancestorDependency: Dependency?): DependencyDeclaration? {
  val declaration = listDeclaration.firstOrNull { it.dependencyEquals(dependency) }
  // Returns null when neither is declared. With duplicate declarations, the first match wins.
  if (declaration == null && ancestorDependency != null) {
    return listDeclaration.firstOrNull { it.dependencyEquals(ancestorDependency) }
  }
  return declaration
}
