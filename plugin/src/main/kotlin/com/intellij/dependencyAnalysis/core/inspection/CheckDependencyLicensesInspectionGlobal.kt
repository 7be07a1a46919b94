/*
 * Runs the dependency license check over a whole analysis scope. It builds a
 * LicenseInspectionWrapperGlobal from the run arguments and gets the project metadata from it. It
 * then hands each module that checkInScope accepts to the wrapper's checkDependencies, in
 * module-name order. The four boolean options appear as checkboxes, and the option controller
 * copies every change into InspectionConfig as well as into the matching field. When a registry
 * key is set, data reporting runs after the module loop.
 */
package com.intellij.dependencyAnalysis.core.inspection

import com.intellij.analysis.AnalysisScope
import com.intellij.codeInspection.GlobalInspectionContext
import com.intellij.codeInspection.GlobalInspectionTool
import com.intellij.codeInspection.InspectionManager
import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.ProblemDescriptionsProcessor
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.codeInspection.ex.GlobalInspectionContextBase
import com.intellij.codeInspection.options.OptPane
import com.intellij.codeInspection.options.OptionController
import com.intellij.dependencyAnalysis.core.DependencyAnalysisBundle
import com.intellij.dependencyAnalysis.core.inspection.wrapper.LOG
import com.intellij.dependencyAnalysis.core.inspection.wrapper.LicenseInspectionWrapperGlobal
import com.intellij.dependencyAnalysis.core.model.DependencyAnalysisException
import com.intellij.dependencyAnalysis.core.model.ModuleMetadata
import com.intellij.openapi.application.readActionUndispatched
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.psi.PsiManager
import java.nio.file.Paths
import kotlinx.coroutines.runBlocking

/**
 * Runs job for global scope checks
 */
class CheckDependencyLicensesInspectionGlobal : GlobalInspectionTool() {

  /**
   * These public fields carry the same names as the checkbox ids in getOptionsPane, so the option
   * machinery can bind to them by name.
   */
  @JvmField
  var DEPENDENCY_TREE_STATUS: Boolean = true
  @JvmField
  var PACKAGE_SEARCH_STATUS: Boolean = true
  @JvmField
  var CHECK_PACKAGE_URL_STATUS: Boolean = false
  @JvmField
  var RAISE_PROBLEMS: Boolean = false

  override fun isGraphNeeded(): Boolean = false
  /**
   * The platform wraps no read action around the run; checkInScope takes its own short read action
   * for each module instead.
   */
  override fun isReadActionNeeded(): Boolean = false

  /**
   * Supplies the local counterpart of this global inspection.
   */
  override fun getSharedLocalInspectionTool(): LocalInspectionTool = CheckDependencyLicensesInspectionLocal()

  override fun runInspection(
    scope: AnalysisScope,
    manager: InspectionManager,
    globalContext: GlobalInspectionContext,
    problemDescriptionsProcessor: ProblemDescriptionsProcessor
  ) {
    LOG.info("Starting " + this.javaClass.name)
    // A new wrapper is built for each run, so no wrapper state carries over between runs.
    val wrapper = LicenseInspectionWrapperGlobal(scope, manager, globalContext, problemDescriptionsProcessor)
    wrapper.wrapEvaluation {
      // With no metadata there is nothing to iterate, so the block fails with
      // DependencyAnalysisException.
      val metadata = wrapper.getData() ?: throw DependencyAnalysisException("ProjectMetadata is null")

      // Sorting gives a stable order; for example, modules "core" and "api" are checked as "api"
      // and then "core".
      val modulesToAnalyze = metadata.modules.sortedBy { it.name }

      for (m in modulesToAnalyze) {
        if (checkInScope(scope, globalContext, m)) {
          wrapper.checkDependencies(m)
        }
      }

      LOG.info("Ending " + this.javaClass.name)

      if (Registry.`is`("dependency.analysis.report.data")) {
        // runBlocking holds this thread until reportDataCoroutine has finished.
        runBlocking { reportDataCoroutine(scope) }
      }
      // The block adds no descriptors of its own; any results come from the checkDependencies
      // calls above.
      emptyArray<ProblemDescriptor>()
    }
  }

  override fun getStaticDescription(): String {
    return DependencyAnalysisBundle.getMessage("description.dependency.licenses")
  }

  override fun getOptionsPane() = OptPane.pane(
    OptPane.checkbox("DEPENDENCY_TREE_STATUS", DependencyAnalysisBundle.getMessage("dependency.analysis.build.dependency.tree")),
    OptPane.checkbox("PACKAGE_SEARCH_STATUS", DependencyAnalysisBundle.getMessage("dependency.analysis.use.package.search")),
    OptPane.checkbox("CHECK_PACKAGE_URL_STATUS", DependencyAnalysisBundle.getMessage("dependency.analysis.check.package.url")),
    OptPane.checkbox("RAISE_PROBLEMS", DependencyAnalysisBundle.getMessage("dependency.analysis.raise.problems"))
  )

  override fun getOptionController(): OptionController {
    return super.getOptionController()
      .onValueSet("DEPENDENCY_TREE_STATUS") { newValue ->
        InspectionConfig.DEPENDENCY_TREE_STATUS = newValue as Boolean
        // The `as Boolean` cast throws before either field is written, so a non-Boolean value
        // leaves both unchanged.
        DEPENDENCY_TREE_STATUS = newValue
      }
      .onValueSet("PACKAGE_SEARCH_STATUS") { newValue ->
        InspectionConfig.PACKAGE_SEARCH_STATUS = newValue as Boolean
        PACKAGE_SEARCH_STATUS = newValue
      }
      .onValueSet("CHECK_PACKAGE_URL_STATUS") { newValue ->
        InspectionConfig.CHECK_PACKAGE_URL_STATUS = newValue as Boolean
        CHECK_PACKAGE_URL_STATUS = newValue
      }
      .onValueSet("RAISE_PROBLEMS") { newValue ->
        InspectionConfig.RAISE_PROBLEMS = newValue as Boolean
        RAISE_PROBLEMS = newValue
      }
  }

  /**
   * Finds PSI for the module and asks the global context whether that PSI is to be checked; it
   * returns false when nothing can be found.
   */
  private fun checkInScope(scope: AnalysisScope, globalContext: GlobalInspectionContext, module: ModuleMetadata): Boolean {
    return runBlockingCancellable {
      readActionUndispatched {
        val psiManager = PsiManager.getInstance(scope.project)
        // The module's build file is preferred; only without one is the module path resolved to a
        // file.
        val psiElem = if (module.buildFile != null) module.buildFile
        else {
          // If no virtual file exists at the module path, the module is treated as out of scope.
          val file = VirtualFileManager.getInstance().findFileByNioPath(Paths.get(module.path)) ?: return@readActionUndispatched false
          psiManager.findFile(file)
        }
        if (psiElem != null) {
          (globalContext as GlobalInspectionContextBase).isToCheckFile(psiElem, this@CheckDependencyLicensesInspectionGlobal)
        }
        else {
          // Fallback: the module's content roots, with directories mapped to PsiDirectory and
          // files to PsiFile.
          val libraryFiles = ModuleRootManager.getInstance(module.module)
            .contentRoots
            .mapNotNull { if (it.isDirectory) psiManager.findDirectory(it) else psiManager.findFile(it) }
          if (libraryFiles.isEmpty()) {
            return@readActionUndispatched false
          }
          // Every root must be in the check set, so a single excluded root excludes the whole
          // module.
          libraryFiles.all {
            (globalContext as GlobalInspectionContextBase).isToCheckFile(it, this@CheckDependencyLicensesInspectionGlobal)
          }
        }
      }
    }
  }
}
