/*
 * Turns license findings for one file into inspection problem descriptors. It points each one at
 * the element that declares the offending dependency in that file, or at the file's start when no
 * declaration is found. generateProblem reads the inherited declaredDependency and
 * ancestorDependency state and appends to the inherited problems collection, so that state must be
 * set before it runs. obtainData yields no metadata here.
 */
package com.intellij.dependencyAnalysis.core.inspection.wrapper

import com.intellij.analysis.AnalysisScope
import com.intellij.codeInspection.InspectionManager
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.dependencyAnalysis.core.DependencyAnalysisBundle
import com.intellij.dependencyAnalysis.core.model.Dependency
import com.intellij.dependencyAnalysis.core.model.DependencyManager
import com.intellij.dependencyAnalysis.core.model.ProjectMetadata
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import com.intellij.util.containers.toArray

class LicenseInspectionWrapperLocal(
  override val scope: AnalysisScope,
  override val manager: InspectionManager,
  val file: PsiFile,
  private val isOnTheFly: Boolean,
) : LicenseInspectionWrapperAbstract(scope, manager, false) {
  override suspend fun obtainData(onSuccess: () -> Unit): ProjectMetadata? = null

  /**
   * A configuration failure becomes one ERROR descriptor on an empty range at offset 0, because
   * there is no dependency element to point at.
   */
  override fun reportIncorrectConfiguration(e: Throwable?): Array<ProblemDescriptor> =
    listOf(
      manager.createProblemDescriptor(
        file, TextRange(0, 0),
        createWrapMessage(e),
        ProblemHighlightType.ERROR,
        isOnTheFly
      )
    ).toArray(ProblemDescriptor.EMPTY_ARRAY)

  override fun generateProblem(
    problem: ProblemType,
    dependency: Dependency,
    dependencyLicenseKey: String?,
    moduleLicenseKey: String?,
  ) {
    // Go dependencies go through getGoDeclaration, which tries the dependency itself and then
    // falls back to the ancestor. Other dependency types search only for the ancestor when one is
    // set, so a transitive problem lands on the direct declaration that pulled it in.
    val dependencyPsiElement = if (dependency.type == DependencyManager.GoLang) {
      getGoDeclaration(declaredDependency, dependency, ancestorDependency)?.psiDeclaration?.psiElement
    }
    else {
      if (ancestorDependency != null)
        declaredDependency.find { it.dependencyEquals(ancestorDependency!!) }?.psiDeclaration?.psiElement
      else
        declaredDependency.find { it.dependencyEquals(dependency) }?.psiDeclaration?.psiElement
    }
    val message = problem.getProblemMessage(dependency, dependencyLicenseKey, moduleLicenseKey).let {
      // The message is wrapped as transitive when an ancestor is set, or when a Go dependency is
      // marked indirect even without an ancestor.
      if (ancestorDependency != null || (dependency.type == DependencyManager.GoLang && dependency.indirect)) {
        DependencyAnalysisBundle.getMessage("message.transitive", it)
      }
      else {
        it
      }
    }
    // Both branches attach fingerprint data. Only the anchor differs: the start of the file versus
    // the declaration element, with no extra range inside it.
    val resultProblemDescriptor = if (null == dependencyPsiElement) {
      manager.createProblemDescriptor(
        file, TextRange(0, 0),
        message,
        problem.problemHighlightType,
        isOnTheFly
      ).withFingerprintData(dependency, dependencyLicenseKey)
    }
    else {
      manager.createProblemDescriptor(
        dependencyPsiElement,
        message, null,
        problem.problemHighlightType,
        isOnTheFly,
        false
      ).withFingerprintData(dependency,dependencyLicenseKey)
    }
    problems.add(resultProblemDescriptor)
  }

}
