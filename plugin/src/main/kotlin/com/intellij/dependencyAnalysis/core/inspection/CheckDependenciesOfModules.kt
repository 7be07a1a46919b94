/*
 * Collects problem descriptors from the wrapper's checkDependencies for every module that
 * getAnalyzingModules selects from the project metadata and scope.
 */
package com.intellij.dependencyAnalysis.core.inspection

import com.intellij.analysis.AnalysisScope
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.dependencyAnalysis.core.inspection.wrapper.LicenseInspectionWrapperLocal
import com.intellij.dependencyAnalysis.core.model.ProjectMetadata

internal suspend fun CheckDependencyLicensesInspectionLocal.checkDependenciesOfModules(
  projectMetadata: ProjectMetadata,
  scope: AnalysisScope,
  problems: MutableList<ProblemDescriptor>,
  wrapper: LicenseInspectionWrapperLocal
) {
  for (it in getAnalyzingModules(projectMetadata, scope)) {
    // The !! throws a NullPointerException if the wrapper returns null for a module, which stops
    // the loop.
    problems += wrapper.checkDependencies(it)!!
  }
}
