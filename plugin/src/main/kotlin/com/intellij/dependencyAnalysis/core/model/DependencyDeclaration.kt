package com.intellij.dependencyAnalysis.core.model

import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

/**
 * A dependency as declared in a build file; problems of the dependency are placed on it.
 * [artifactId] and [version] are null when the declaration does not give them.
 */
data class DependencyDeclaration(
  val artifactId: String?,
  val version: String?,
  val psiDeclaration: PsiDeclaration,
  val psiFile: PsiFile,
) {
  /**
   * Where the declaration stands: its element, or only a text range when there is no element.
   */
  data class PsiDeclaration(val psiElement: PsiElement?, val textRange: TextRange?)

  /**
   * The artifact ids are equal ignoring case (a dependency's artifact id is its name, which the
   * analysis lowercases), and so are the versions when the declaration gives a literal one (a
   * property reference such as "${lib.version}" counts as no version).
   */
  fun dependencyEquals(dependency: Dependency): Boolean {
    if (artifactId == null || !artifactId.equals(dependency.name, ignoreCase = true)) return false
    val declaredVersion = version?.trim()
    if (declaredVersion.isNullOrEmpty() || declaredVersion.startsWith("\${")) return true
    return declaredVersion.equals(dependency.originalVersion, ignoreCase = true)
  }
}
