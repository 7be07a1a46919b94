/*
 * Declares the contract for license inspection: fetching project metadata, checking a module's
 * dependencies into problem descriptors, and turning configuration errors into problems.
 */
package com.intellij.dependencyAnalysis.core.inspection.wrapper

import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.dependencyAnalysis.core.model.Dependency
import com.intellij.dependencyAnalysis.core.model.ModuleMetadata
import com.intellij.dependencyAnalysis.core.model.ProjectMetadata

interface LicenseInspectionWrapper {
    /**
     * Nullable result; onSuccess defaults to a no-op.
     */
    suspend fun obtainData(onSuccess: () -> Unit = {}): ProjectMetadata?

    fun checkDependencies(moduleMetadata: ModuleMetadata): MutableList<ProblemDescriptor>?

    fun reportIncorrectConfiguration(e: Throwable?): Array<ProblemDescriptor>

    /**
     * Both license keys default to null, so callers may omit them.
     */
    fun generateProblem(problem: ProblemType, dependency: Dependency, dependencyLicenseKey: String? = null,
                        moduleLicenseKey: String? = null)
}
