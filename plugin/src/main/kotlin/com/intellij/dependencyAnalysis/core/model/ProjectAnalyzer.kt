package com.intellij.dependencyAnalysis.core.model

import com.intellij.analysis.AnalysisScope
import com.intellij.dependencyAnalysis.core.utils.fixCycle
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.module.Module
import com.intellij.openapi.util.Key
import com.intellij.psi.PsiFile
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import org.jetbrains.annotations.VisibleForTesting

/**
 * An interface for implementing an analyzer in a project.
 */
interface ProjectAnalyzer {

    /**
     * Determines whether the analyzer exists in the project.
     */
    suspend fun exist(scope: AnalysisScope): Boolean

    /**
     * Returns the identifier of the analyzer.
     */
    fun id(): String

    /**
     * Starts the project analyzer in the current scope if it exists there, delegating to @see analyze.
     */
    suspend fun start(scope: AnalysisScope): List<ModuleMetadata> {
        // An analyzer absent from the scope contributes an empty list, and analyze is never called
        // or logged.
        if (exist(scope) != true) return emptyList()
        LOG.info("${id()} start analyze")
        // The end message is logged only when analyze returns normally; an exception skips it.
        return analyze(scope).also { LOG.info("${id()} end analyze") }
    }

    /**
     * The analyze method for analyzer in the current scope.
     */
    suspend fun analyze(scope: AnalysisScope): List<ModuleMetadata> = emptyList()

    /**
     * Returns the build file for the module.
     */
    suspend fun getBuildPsiFile(module: Module): PsiFile?

    /**
     * Returns a list of build file names for the analyzer.
     */
    val buildFileNames: List<String>

    /**
     * Checks if the file is a build file.
     *
     * @param file the file to check
     * @return true if the file is a build file, false otherwise
     */
    fun isBuildFile(file: PsiFile): Boolean {
        // Only the bare file name is compared, case-sensitively, so a matching name in any
        // directory counts.
        return file.name in buildFileNames
    }

    /**
     * Returns a list of declared dependency declarations for the given module and psi file.
     *
     * @param module the module for which to retrieve the dependencies
     * @param file the file in which dependencies are declared
     * @return a list of DependencyDeclaration objects
     */
    suspend fun getDeclaredDependency(module: Module, file: PsiFile?): List<DependencyDeclaration>

    companion object {
        @VisibleForTesting
        val EP_NAME: ExtensionPointName<ProjectAnalyzer> =
            ExtensionPointName.create("com.intellij.plugins.dependencyAnalysis.projectAnalyzer")

        const val SPDX_KEY_CACHE = "SpdxCache"
        const val REPORT_PROJECT_METADATA = "dependency.analysis.report.data"
        const val CLEAN_DATA_AFTER_RUNNING = "dependency.analysis.cleaning.data"

        // Read once when the companion is initialised, so later changes in processor count are not
        // seen.
        val numberOfCores: Int = Runtime.getRuntime().availableProcessors()

        val contextKey: Key<ConcurrentHashMap<String, Dependency>> = Key.create("DependencyAnalysis")

        val spdxKey: Key<SpdxConverter> = Key.create(SPDX_KEY_CACHE)

        val isBatchMode = AtomicBoolean(true)

        suspend fun runAnalyzers(scope: AnalysisScope): List<ModuleMetadata> {
            val modules = mutableListOf<ModuleMetadata>()
            // Analyzers run one after another in extension order, and their module lists are
            // concatenated.
            EP_NAME.extensionList.forEach { modules.addAll(it.start(scope)) }
            // fixCycle runs only after every analyzer has contributed, so it sees each module's
            // complete dependency list rather than one analyzer's share.
            modules.forEach { fixCycle(it.dependencies) }
            return modules
        }

        fun isAnalyzerBuildFile(file: PsiFile): Boolean {
            return EP_NAME.extensionList.any { it.isBuildFile(file) }
        }

        suspend fun getDeclaredDependency(module: Module, file: PsiFile?): List<DependencyDeclaration> {
            return EP_NAME.extensionList.flatMap {
                // Each analyzer is checked against this module's own scope, so a module no
                // analyzer claims yields an empty list.
                if (it.exist(AnalysisScope(module)) == true) {
                    it.getDeclaredDependency(module, file)
                } else emptyList()
            }
        }

        /**
         * Marks the project configuration as incorrect and logs a warning about the problem.
         */
        fun reportIncorrectDependencyConfiguration(module: Module, message: String? = null) {
            val project = module.project
            val audit = DependencyAnalysis.getInstance(project)
            audit.incorrectProjectConfiguration.set(true)
            // A null message is logged as the text "null".
            LOG.warn("Problem with configuration dependency in module: ${module.name}\nProblem message: $message")
        }
    }
}
