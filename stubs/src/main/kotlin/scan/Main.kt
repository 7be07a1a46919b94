// The scan (stands in for the analysis runner's command line): imports a Maven project and runs what
// META-INF/plugin.xml registers: workflow extensions, global inspections with their shared local tools, describers.
package scan

import com.intellij.analysis.AnalysisScope
import com.intellij.codeInspection.GlobalInspectionTool
import com.intellij.codeInspection.InspectionManager
import com.intellij.codeInspection.ProblemDescriptionsProcessor
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.codeInspection.ex.GlobalInspectionContextBase
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.ProjectUtil
import com.intellij.psi.PsiManager
import java.nio.file.Paths
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking
import org.jetbrains.qodana.staticAnalysis.inspections.runner.QodanaRunContext
import org.jetbrains.qodana.staticAnalysis.projectDescription.QodanaProjectDescriber
import org.jetbrains.qodana.staticAnalysis.workflow.QodanaWorkflowExtension

private val BUILD_FILES = listOf("pom.xml", "build.gradle", "build.gradle.kts")

/** `scan PROJECT_DIR OUT_DIR`: prints each problem as `path:line: LEVEL: message` (or `module NAME: …`), writes the reports into OUT_DIR. */
fun main(args: Array<String>) {
  if (args.size != 2) {
    System.err.println("usage: scan PROJECT_DIR OUT_DIR")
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
  for (tool in ExtensionPointName.create<GlobalInspectionTool>("com.intellij.globalInspection").extensionList) {
    val processor = ProblemDescriptionsProcessor()
    tool.runInspection(AnalysisScope(project), manager, context, processor)
    val problems = ArrayList<ProblemDescriptor>(processor.problems)
    tool.getSharedLocalInspectionTool()?.let { local ->
      for (module in ModuleManager.getInstance(project).modules) {
        val dir = ProjectUtil.guessModuleDir(module) ?: continue
        BUILD_FILES.mapNotNull { dir.findChild(it) }.mapNotNull { PsiManager.getInstance(project).findFile(it) }
          .forEach { file -> local.checkFile(file, manager, false)?.let { problems.addAll(it) } }
      }
    }
    // The global run and its shared local tool may find the same problem; it is printed once.
    problems.map { it.toString() }.distinct().forEach(::println)
  }
  runBlocking { describers.forEach { it.describeAfterWork(outDir, project) } }
  project.dispose()
  exitProcess(0)
}
