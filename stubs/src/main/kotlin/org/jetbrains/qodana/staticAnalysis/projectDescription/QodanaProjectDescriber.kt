// Stand-in for the analysis runner's project describer extension.
package org.jetbrains.qodana.staticAnalysis.projectDescription

import com.intellij.openapi.project.Project
import java.nio.file.Path

interface QodanaProjectDescriber {
  val id: String

  /** Called before the inspections run; [path] is the output folder. */
  suspend fun describe(path: Path, project: Project)

  /** Called after the inspections ran; [path] is the output folder. */
  suspend fun describeAfterWork(path: Path, project: Project) {}
}
