/*
 * Helpers for license problem reporting: one picks the Go declaration that matches a dependency,
 * and one tags a problem descriptor with fingerprint data naming the dependency, version and
 * license.
 */
package com.intellij.dependencyAnalysis.core.inspection.wrapper

import com.intellij.codeInsight.daemon.impl.withUserData
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.codeInspection.ex.FINGERPRINT_DATA
import com.intellij.dependencyAnalysis.core.model.Dependency
import com.intellij.dependencyAnalysis.core.model.DependencyDeclaration

/**
 * Returns appropriate [DependencyDeclaration] depending on which version of the given [dependency]
 * is used (depends on the root dependency graph if present)
 */
internal fun getGoDeclaration(
  listDeclaration: List<DependencyDeclaration>,
  dependency: Dependency,
  ancestorDependency: Dependency?,
): DependencyDeclaration? {
  val declaration = listDeclaration.find { it.dependencyEquals(dependency) }
  // An exact match on the dependency wins. The ancestor is searched only when no such match
  // exists.
  if (declaration != null) return declaration
  if (ancestorDependency != null) {
    return listDeclaration.find { it.dependencyEquals(ancestorDependency) }
  }
  // Null when neither the dependency nor the ancestor is declared in the list.
  return null
}
/**
 * Returns the descriptor produced by withUserData under FINGERPRINT_DATA. A null license key is
 * stored as "None", so the map always holds all three entries.
 */
internal fun ProblemDescriptor.withFingerprintData(
  dependency: Dependency,
  dependencyLicenseKey: String?,
): ProblemDescriptor =
  withUserData {
    putUserData(
      FINGERPRINT_DATA, mapOf(
        "dependency" to dependency.name,
        "version" to dependency.version,
        "license" to (dependencyLicenseKey ?: "None")
      )
    )
  }
