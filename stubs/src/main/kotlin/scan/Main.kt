// The scan (stands in for the analysis runner's command line): imports a Maven project and runs what
// META-INF/plugin.xml registers: workflow extensions, global inspections (the batch run), describers; the shared
// local tools run only on the build files named after OUT_DIR, as an editor that opens each would.
package scan

import com.intellij.analysis.AnalysisScope
import com.intellij.codeInspection.GlobalInspectionTool
import com.intellij.codeInspection.InspectionManager
import com.intellij.codeInspection.ProblemDescriptionsProcessor
import com.intellij.codeInspection.ex.GlobalInspectionContextBase
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.psi.PsiManager
import java.nio.file.Paths
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking
import org.jetbrains.qodana.staticAnalysis.inspections.runner.QodanaRunContext
import org.jetbrains.qodana.staticAnalysis.projectDescription.QodanaProjectDescriber
import org.jetbrains.qodana.staticAnalysis.workflow.QodanaWorkflowExtension

/**
 * `scan PROJECT_DIR OUT_DIR [BUILD_FILE …]`: prints each problem as `path:line: LEVEL: message` (or `module NAME: …`),
 * writes the reports into OUT_DIR.
 */
fun main(args: Array<String>) {
  if (args.size < 2) {
    System.err.println("usage: scan PROJECT_DIR OUT_DIR [BUILD_FILE ...]")
    exitProcess(2)
  }
  val outDir = Paths.get(args[1]).toAbsolutePath().normalize()
  val project = importMavenProject(Paths.get(args[0]))
  val manager = InspectionManager.getInstance(project)
  val describers = ExtensionPointName.create<QodanaProjectDescriber>("org.jetbrains.qodana.projectDescriber").extensionList
  runBlocking {
    ExtensionPointName.create<QodanaWorkflowExtension>("org.jetbrains.qodana.workflowExtension").extensionList
      .forEach { it.beforeLaunch(QodanaRunContext(project)) }
    describers.forEach { it.describe(outDir, project) }
  }
  val context = GlobalInspectionContextBase(project)
  val tools = ExtensionPointName.create<GlobalInspectionTool>("com.intellij.globalInspection").extensionList
  for (tool in tools) {
    val processor = ProblemDescriptionsProcessor()
    tool.runInspection(AnalysisScope(project), manager, context, processor)
    processor.problems.forEach(::println)
  }
  for (path in args.drop(2)) {
    val file = VirtualFileManager.getInstance().findFileByNioPath(Paths.get(path))
      ?.let { PsiManager.getInstance(project).findFile(it) } ?: run { System.err.println("scan: no file $path"); continue }
    tools.mapNotNull { it.getSharedLocalInspectionTool() }
      .forEach { local -> local.checkFile(file, manager, false)?.forEach(::println) }
  }
  runBlocking { describers.forEach { it.describeAfterWork(outDir, project) } }
  project.dispose()
  exitProcess(0)
}
