package com.intellij.dependencyAnalysis.core.inspection

import com.intellij.analysis.AnalysisScope
import com.intellij.codeInspection.InspectionManager
import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.dependencyAnalysis.core.inspection.wrapper.LicenseInspectionWrapperLocal
import com.intellij.dependencyAnalysis.core.model.DependencyAnalysis
import com.intellij.dependencyAnalysis.core.model.ModuleMetadata
import com.intellij.dependencyAnalysis.core.model.ProjectAnalyzer
import com.intellij.dependencyAnalysis.core.model.ProjectMetadata
import com.intellij.openapi.module.Module
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.ProjectUtil
import com.intellij.psi.PsiFile

/**
 * The license check of one build file (the shared local tool of the global inspection): the
 * metadata of the file's module is collected for that module alone, and its problems are placed on
 * the declarations in the file.
 */
class CheckDependencyLicensesInspectionLocal : LocalInspectionTool() {

  override fun checkFile(file: PsiFile, manager: InspectionManager, isOnTheFly: Boolean): Array<ProblemDescriptor>? {
    if (!ProjectAnalyzer.isAnalyzerBuildFile(file)) return null
    val module = runBlockingCancellable { findModule(file) } ?: return null
    val scope = AnalysisScope(module)
    val wrapper = LicenseInspectionWrapperLocal(scope, manager, file, isOnTheFly)
    wrapper.psiFile = file
    return wrapper.wrapEvaluation {
      val problems = mutableListOf<ProblemDescriptor>()
      runBlockingCancellable {
        collectMetadata(scope)?.let { checkDependenciesOfModules(it, scope, problems, wrapper) }
      }
      problems.toTypedArray()
    }
  }

  /**
   * The metadata of the modules the scope holds.
   */
  internal fun getAnalyzingModules(projectMetadata: ProjectMetadata, scope: AnalysisScope): List<ModuleMetadata> =
    projectMetadata.modules.filter { scope.containsModule(it.module) }

  /**
   * Collects the metadata outside batch mode. Data collected earlier for another module's file does
   * not hold this module, so it is collected again; data of a batch run holds every module.
   */
  private suspend fun collectMetadata(scope: AnalysisScope): ProjectMetadata? {
    val analysis = DependencyAnalysis.getInstance(scope.project)
    analysis.run(scope, isHeadlessMode = false)
    val metadata = analysis.getProjectMetadata()
    if (metadata == null || getAnalyzingModules(metadata, scope).isNotEmpty() || ProjectAnalyzer.isBatchMode.get()) {
      return metadata
    }
    analysis.clearProjectMetadata()
    analysis.run(scope, isHeadlessMode = false)
    return analysis.getProjectMetadata()
  }

  /**
   * The first module (in project order) whose build file, as an analyzer finds it, is [file].
   */
  private suspend fun findModule(file: PsiFile): Module? {
    val path = file.virtualFile.path
    return ProjectUtil.getModules(file.project).firstOrNull { module ->
      ProjectAnalyzer.EP_NAME.extensionList.any { it.getBuildPsiFile(module)?.virtualFile?.path == path }
    }
  }
}
