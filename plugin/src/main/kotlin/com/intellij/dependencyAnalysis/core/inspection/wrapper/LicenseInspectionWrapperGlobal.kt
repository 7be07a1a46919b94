/*
 * Reports license problems for a batch (global) inspection run through the inspection framework's
 * problem processor, rather than as editor highlights. obtainData runs the project-wide
 * DependencyAnalysis over the scope and returns its metadata once the run finishes.
 * generateProblem then anchors each problem at the dependency's declaration in a build file,
 * falling back to a whole file or to the module when no location is known. reportProblem and
 * reportIncorrectConfiguration attach problems straight to a module or to the project. Inherited
 * state such as declaredDependency, ancestorDependency, psiFile and moduleChecking has to be set
 * before generateProblem is called.
 */
package com.intellij.dependencyAnalysis.core.inspection.wrapper

import com.intellij.analysis.AnalysisScope
import com.intellij.codeInsight.daemon.impl.HighlightInfo
import com.intellij.codeInspection.GlobalInspectionContext
import com.intellij.codeInspection.GlobalInspectionUtil
import com.intellij.codeInspection.InspectionManager
import com.intellij.codeInspection.ProblemDescriptionsProcessor
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.codeInspection.util.InspectionMessage
import com.intellij.dependencyAnalysis.core.DependencyAnalysisBundle
import com.intellij.dependencyAnalysis.core.inspection.InspectionConfig
import com.intellij.dependencyAnalysis.core.model.Dependency
import com.intellij.dependencyAnalysis.core.model.DependencyAnalysis
import com.intellij.dependencyAnalysis.core.model.DependencyManager
import com.intellij.dependencyAnalysis.core.model.ProjectMetadata
import com.intellij.openapi.application.readActionUndispatched
import com.intellij.openapi.module.Module
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.util.TextRange
import kotlinx.coroutines.async

class LicenseInspectionWrapperGlobal(
  override val scope: AnalysisScope,
  override val manager: InspectionManager,
  private val globalContext: GlobalInspectionContext,
  private val problemDescriptionsProcessor: ProblemDescriptionsProcessor,
) : LicenseInspectionWrapperAbstract(scope, manager, true) {

  override suspend fun obtainData(onSuccess: () -> Unit): ProjectMetadata? {
    val project = scope.project
    val audit = DependencyAnalysis.getInstance(project)
    return coroutineScope
      .async {
        // The second argument is true here as well, and onSuccess is handed to run as a callback.
        audit.run(scope, true) { onSuccess() }
        // Metadata is read only after run returns, so it reflects the completed analysis.
        return@async audit.getProjectMetadata()
      }.await()
  }

  fun reportProblem(@InspectionMessage message: String, module: Module, isTransitive: Boolean = false) {
    // A transitive problem is wrapped in the "message.transitive" bundle template, with the
    // original text as its parameter.
    val problemMessage = if (isTransitive) DependencyAnalysisBundle.getMessage("message.transitive", message) else message
    problemDescriptionsProcessor.addProblemElement(
      globalContext.refManager.getRefModule(module),
      manager.createProblemDescriptor(problemMessage, module)
    )
  }

  /**
   * Unlike the overload above, message is a bundle key resolved by getMessage. A null module
   * attaches the problem to the project instead.
   */
  fun reportProblem(@InspectionMessage message: String, module: Module?) {
    module?.let {
      problemDescriptionsProcessor.addProblemElement(
        globalContext.refManager.getRefModule(it),
        manager.createProblemDescriptor(DependencyAnalysisBundle.getMessage(message), it)
      )
    } ?: run {
      problemDescriptionsProcessor.addProblemElement(
        globalContext.refManager.refProject,
        manager.createProblemDescriptor(DependencyAnalysisBundle.getMessage(message))
      )
    }
  }

  override fun reportIncorrectConfiguration(e: Throwable?): Array<ProblemDescriptor> {
    val message = createWrapMessage(e)
    // Configuration errors belong to no single module, so they go on the project. The empty array
    // is returned because problems are delivered through the processor.
    problemDescriptionsProcessor.addProblemElement(globalContext.refManager.refProject, manager.createProblemDescriptor(message))
    return emptyArray()
  }

  override fun generateProblem(
    problem: ProblemType,
    dependency: Dependency,
    dependencyLicenseKey: String?,
    moduleLicenseKey: String?,
  ) {
    // When the config switch is off, nothing is reported at all.
    if (!InspectionConfig.RAISE_PROBLEMS) return
    val isTransitive = ancestorDependency != null
    val message = problem.getProblemMessage(dependency, dependencyLicenseKey, moduleLicenseKey)
    // Since && binds tighter than ||, an indirect Go dependency is labelled transitive even
    // without an ancestor.
    val problemMessage = if (isTransitive || dependency.type == DependencyManager.GoLang && dependency.indirect)
      DependencyAnalysisBundle.getMessage("message.transitive", message)
    else message
    runBlockingCancellable {
      // The declaration lookup runs under a read action because the declarations are backed by
      // PSI.
      val dependencyDeclaration = readActionUndispatched {
        val list = declaredDependency
        // For transitive dependencies the declaration of the ancestor is looked up instead
        if (dependency.type == DependencyManager.GoLang) getGoDeclaration(list, dependency, ancestorDependency)
        else if (ancestorDependency != null) list.firstOrNull { x -> x.dependencyEquals(ancestorDependency!!) }
        else list.firstOrNull { x -> x.dependencyEquals(dependency) }
      }
      // Fallback order is the declaration's element, then the declaration's file, then the file
      // being inspected.
      val psiElement = dependencyDeclaration?.psiDeclaration?.psiElement
                       ?: if (dependencyDeclaration != null) dependencyDeclaration.psiFile else psiFile
      // With no PSI to point at, the problem is attached to the module being checked.
      if (psiElement == null) {
        val refModule = globalContext.refManager.getRefModule(moduleChecking)
        problemDescriptionsProcessor.addProblemElement(
          refModule,
          manager.createProblemDescriptor(problemMessage, moduleChecking)
        )
      } else readActionUndispatched {
        val highlightInfoType = problem.highlightInfoType
        if (dependencyDeclaration != null) {
          // A declaration's own text range is the most precise anchor, so it is used first.
          val textRange = dependencyDeclaration.psiDeclaration?.textRange
          if (textRange != null) {
            val info = HighlightInfo.newHighlightInfo(highlightInfoType)
              .range(textRange.startOffset, textRange.endOffset)
              .descriptionAndTooltip(problemMessage)
              .create()
            GlobalInspectionUtil.createProblem(dependencyDeclaration.psiFile, info, textRange, null, manager, problemDescriptionsProcessor, globalContext)
            // Returning here keeps the problem from being reported a second time by the fallback
            // below.
            return@readActionUndispatched
          }
        }
        // When only a file is known, a zero-length range at offset 0 places the problem at the
        // file's start.
        val range = if (dependencyDeclaration?.psiDeclaration?.psiElement != null) psiElement.textRange else TextRange(0, 0)
        val info = HighlightInfo.newHighlightInfo(highlightInfoType)
          .range(range.startOffset, range.endOffset)
          .descriptionAndTooltip(problemMessage)
          .create()
        // The range given is relative to psiElement. For example, info spanning offsets 120..150
        // gives TextRange(0, 30).
        GlobalInspectionUtil.createProblem(
          psiElement,
          info,
          TextRange(0, info.endOffset - info.startOffset),
          null,
          manager,
          problemDescriptionsProcessor,
          globalContext
        )
      }
    }
  }
}
