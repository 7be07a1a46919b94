// Stand-in for the analysis runner's run context.
package org.jetbrains.qodana.staticAnalysis.inspections.runner

import com.intellij.openapi.project.Project
import java.nio.file.Path
import java.nio.file.Paths

class QodanaRunContext(val project: Project)

val QodanaRunContext.projectPath: Path
  get() = Paths.get(project.basePath ?: ".")
