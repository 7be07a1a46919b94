// Stand-in for the host's dependency-modifier service; no build-system modifiers are installed, so nothing is declared.
package com.intellij.externalSystem

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement

class DependencyCoordinates(val artifactId: String?, val version: String?)

class DeclaredDependency(val coordinates: DependencyCoordinates, private val psiElement: PsiElement?) {
  fun getPsiElement(): PsiElement? = psiElement
}

class DependencyModifierService {
  /** Without modifiers no declarations are known; callers fall back to their own build-file scan. */
  fun declaredDependencies(@Suppress("UNUSED_PARAMETER") module: Module): List<DeclaredDependency> = emptyList()

  companion object {
    @JvmStatic
    fun getInstance(project: Project): DependencyModifierService = project.getService(DependencyModifierService::class.java)
  }
}
