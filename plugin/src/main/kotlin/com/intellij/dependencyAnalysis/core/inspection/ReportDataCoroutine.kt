package com.intellij.dependencyAnalysis.core.inspection

import com.intellij.analysis.AnalysisScope
import com.intellij.dependencyAnalysis.core.export.writeProjectMetadata
import com.intellij.dependencyAnalysis.core.model.DependencyAnalysis
import com.intellij.dependencyAnalysis.core.model.ProjectAnalyzer
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.registry.Registry
import java.io.StringWriter

/**
 * Logs the project metadata collected for the scope's project as JSON; with the registry key
 * `dependency.analysis.cleaning.data` on, clears it afterwards so the next run collects it again.
 */
internal suspend fun reportDataCoroutine(scope: AnalysisScope) {
  val analysis = DependencyAnalysis.getInstance(scope.project)
  val log = Logger.getInstance(CheckDependencyLicensesInspectionGlobal::class.java)
  val metadata = analysis.getProjectMetadata()
  if (metadata == null) {
    log.info("No project metadata collected for ${scope.project.name}")
  }
  else {
    val json = StringWriter().also { metadata.writeProjectMetadata(it) }
    log.info("Project metadata of ${scope.project.name}:\n$json")
  }
  if (Registry.`is`(ProjectAnalyzer.CLEAN_DATA_AFTER_RUNNING)) {
    analysis.clearProjectMetadata()
  }
}
