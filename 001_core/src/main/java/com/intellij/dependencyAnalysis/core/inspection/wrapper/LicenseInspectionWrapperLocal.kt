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
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.util.containers.toArray

/**
 * Reports license problems for one file, placing each on the dependency's declaration when one is
 * found.
 */
class LicenseInspectionWrapperLocal(
  override val scope: AnalysisScope,
  override val manager: InspectionManager,
  val file: PsiFile,
  private val isOnTheFly: Boolean
) : LicenseInspectionWrapperAbstract(scope, manager, false) {

  /**
   * Always returns null and never calls onSuccess.
   */
  override suspend fun obtainData(onSuccess: () -> Unit): ProjectMetadata? = null

  override fun reportIncorrectConfiguration(e: Throwable?): Array<ProblemDescriptor> {
    val message = createWrapMessage(e)
    // A configuration error yields exactly one ERROR descriptor, on an empty range at the start of
    // the file.
    return listOf(
      manager.createProblemDescriptor(
        file,
        TextRange(0, 0),
        message,
        ProblemHighlightType.ERROR,
        isOnTheFly
      )
    ).toArray(ProblemDescriptor.EMPTY_ARRAY)
  }

  override fun generateProblem(
    problem: ProblemType,
    dependency: Dependency,
    dependencyLicenseKey: String?,
    moduleLicenseKey: String?
  ) {
    val list = problems
    val listDeclaration = declaredDependency
    val psiElement = if (dependency.type != DependencyManager.GoLang) {
      // When an ancestor is set, the problem goes on the ancestor's declaration, not the
      // dependency's own.
      if (ancestorDependency != null) {
        listDeclaration.firstOrNull { it.dependencyEquals(ancestorDependency!!) }?.psiDeclaration?.psiElement
      } else {
        listDeclaration.firstOrNull { it.dependencyEquals(dependency) }?.psiDeclaration?.psiElement
      }
    } else {
      // For Go, the dependency's own declaration is tried first, then the ancestor's.
      getGoDeclaration(listDeclaration, dependency, ancestorDependency)?.psiDeclaration?.psiElement
    }

    val message = problem.getProblemMessage(dependency, dependencyLicenseKey, moduleLicenseKey)
    val dependencyPsiElement = psiElement
    // Problems coming from an ancestor or an indirect Go dependency are reported as transitive
    val problemMessage = if (ancestorDependency == null && (dependency.type != DependencyManager.GoLang || !dependency.indirect)) {
      message
    } else {
      DependencyAnalysisBundle.getMessage("message.transitive", message)
    }
    val descriptor = if (dependencyPsiElement != null) {
      manager.createProblemDescriptor(
        dependencyPsiElement,
        problemMessage,
        null,
        problem.problemHighlightType,
        isOnTheFly,
        false
      )
    } else {
      // With no matching declaration, the problem goes at the file start so it is still reported.
      manager.createProblemDescriptor(file, TextRange(0, 0), problemMessage, problem.problemHighlightType, isOnTheFly)
    }
    list.add(descriptor)
  }
}
