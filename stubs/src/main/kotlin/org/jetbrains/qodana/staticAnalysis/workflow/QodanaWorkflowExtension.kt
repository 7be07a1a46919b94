// Stand-in for the analysis runner's workflow extension.
package org.jetbrains.qodana.staticAnalysis.workflow

import org.jetbrains.qodana.staticAnalysis.inspections.runner.QodanaRunContext

interface QodanaWorkflowExtension {
  suspend fun beforeLaunch(context: QodanaRunContext) {}
}
