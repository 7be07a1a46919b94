/*
 * Before a Qodana run starts, scans the project folder for licenses and records in the project
 * info statistics whether any recognized open-source license was found.
 */
package com.intellij.dependencyAnalysis.core

import com.jetbrains.themis.Detector
import com.jetbrains.themis.detectLicensesFromFolder
import com.jetbrains.themis.spdxIdentifiers
import kotlinx.coroutines.withContext
import org.jetbrains.qodana.staticAnalysis.staticAnalysisDispatchers
import org.jetbrains.qodana.staticAnalysis.inspections.runner.QodanaRunContext
import org.jetbrains.qodana.staticAnalysis.inspections.runner.projectPath
import org.jetbrains.qodana.staticAnalysis.workflow.QodanaWorkflowExtension
import org.jetbrains.qodana.staticAnalysis.stat.QodanaProjectInfoCollector

class ProjectLicenseLogger : QodanaWorkflowExtension {
    override suspend fun beforeLaunch(context: QodanaRunContext) {
        // Detection reads files, so it runs on the IO dispatcher, and beforeLaunch suspends until
        // logging finishes.
        withContext(staticAnalysisDispatchers.IO) {
            val licenses = Detector.detectLicensesFromFolder(context.projectPath)
            val hasOssLicenses = licenses.any { it.key in spdxIdentifiers }
            QodanaProjectInfoCollector.logOssLicense(context.project, hasOssLicenses)
        }
    }
}
