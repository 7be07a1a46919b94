package com.intellij.dependencyAnalysis.core.model

import com.intellij.analysis.AnalysisScope
import com.intellij.dependencyAnalysis.core.utils.fixCycle
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.module.Module
import com.intellij.openapi.util.Key
import com.intellij.psi.PsiFile
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

private val LOG = Logger.getInstance(ProjectAnalyzer::class.java)
/**
 * Project analyzer describes a project and generates module metadata for it.
 */
interface ProjectAnalyzer {
  val buildFileNames: List<String>

  /**
   * Returns module metadata, or an empty list if exist(scope) returns false.
   *
   * Don't override this method! Use analyze(scope)
   */
  suspend fun start(scope: AnalysisScope): List<ModuleMetadata> {
    // Analyzers whose project is not found in the scope are skipped entirely, so analyze() never
    // runs on a scope it cannot handle.
    if (!exist(scope)) return emptyList()
    LOG.info(id + " start analyze")
    val result = analyze(scope)
    LOG.info(id + " end analyze")
    return result
  }

  /**
   * Returns false if couldn't find project for analyze in scope.
   */
  suspend fun exist(scope: AnalysisScope): Boolean

  /**
   * Identifier of the analyzer, used in log messages.
   */
  val id: String

  /**
   * Returns build file of passed module.
   */
  suspend fun getBuildPsiFile(module: Module): PsiFile?

  /**
   * Returns dependency declaration, information how and where dependency declared.
   */
  suspend fun getDeclaredDependency(module: Module, file: PsiFile?): List<DependencyDeclaration>

  /**
   * Collect metadata for scope. Must be called only through the start().
   */
  suspend fun analyze(scope: AnalysisScope): List<ModuleMetadata> = emptyList()

  // Compares the exact file name with buildFileNames, case-sensitively. The directory is ignored.
  fun isBuildFile(file: PsiFile): Boolean = file.name in buildFileNames

  companion object {
    private val EP_NAME = ExtensionPointName.create<ProjectAnalyzer>("com.intellij.plugins.dependencyAnalysis.projectAnalyzer")

    /**
     * Read once when the companion object is initialized, so later changes to the available
     * processors are not seen.
     */
    val numberOfCores = Runtime.getRuntime().availableProcessors()

    val contextKey = Key.create<ConcurrentHashMap<String, Dependency>>("DependencyAnalysis")

    val spdxKey = Key.create<SpdxConverter>("SpdxCache")

    internal const val SPDX_KEY_CACHE = "SpdxCache"
    internal const val REPORT_PROJECT_METADATA = "dependency.analysis.report.data"
    internal const val CLEAN_DATA_AFTER_RUNNING = "dependency.analysis.cleaning.data"

    val isBatchMode = AtomicBoolean(true)

    suspend fun runAnalyzers(scope: AnalysisScope): List<ModuleMetadata> {
      val modules = mutableListOf<ModuleMetadata>()

      // Analyzers run one after another in extension order. Their results are concatenated without
      // merging, so a module reported by several analyzers appears once per analyzer.
      for (describer in EP_NAME.extensionList) {
        modules.addAll(describer.start(scope))
      }

      // Remove dependency cycles in every module's dependency tree
      modules.forEach { fixCycle(it.dependencies) }

      return modules
    }

    fun isAnalyzerBuildFile(file: PsiFile): Boolean {
      return EP_NAME.extensionList.any { it.isBuildFile(file) }
    }

    /**
     * Returns a list of all declared dependencies, collecting them from all analyzers.
     */
    suspend fun getDeclaredDependency(module: Module, file: PsiFile?): List<DependencyDeclaration> {
      val destination = mutableListOf<DependencyDeclaration>()
      for (analyzer in EP_NAME.extensionList) {
        // Each analyzer is checked against the module alone, and every analyzer that finds a
        // project there contributes its declarations.
        if (analyzer.exist(AnalysisScope(module))) {
          destination += analyzer.getDeclaredDependency(module, file)
        }
      }

      return destination
    }

    /**
     * Marks the project configuration as incorrect and logs the problem
     */
    fun reportIncorrectDependencyConfiguration(module: Module, message: String? = null) {
      val project = module.project
      val audit = DependencyAnalysis.getInstance(project)
      // This method only sets the flag, so one misconfigured module marks the configuration of the
      // whole project as incorrect.
      audit.incorrectProjectConfiguration.set(true)
      LOG.warn("Problem with configuration dependency in module: ${module.name}\n" +
                   "Problem message: ${message}")
    }
  }
}
