package com.intellij.dependencyAnalysis.core.model

import com.intellij.dependencyAnalysis.core.export.JsonSbomLegacy
import com.intellij.dependencyAnalysis.core.export.ThirdPartyDependencies
import com.intellij.dependencyAnalysis.core.export.writeLicenseDict
import com.intellij.dependencyAnalysis.core.export.writeLicenseRules
import com.intellij.dependencyAnalysis.core.export.writeProjectMetadata
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.util.io.createDirectories
import com.jetbrains.themis.Compatibility
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.supervisorScope
import org.jetbrains.qodana.staticAnalysis.projectDescription.QodanaProjectDescriber
import org.jetbrains.qodana.staticAnalysis.staticAnalysisDispatchers
import java.io.BufferedWriter
import java.io.OutputStreamWriter
import java.io.Writer
import java.nio.file.Path
import kotlin.io.path.outputStream
import kotlin.text.Charsets.UTF_8

private val LOG = logger<DependencyAnalysisDescriber>()

class DependencyAnalysisDescriber : QodanaProjectDescriber {

  override val id: String = "Dependency Analysis"

  override suspend fun describe(path: Path, project: Project) {
    // Do nothing
  }

  override suspend fun describeAfterWork(path: Path, project: Project) {
    val dependencyAnalysis = DependencyAnalysis.getInstance(project)
    val exclude = dependencyAnalysis.sbomDependencyExclude
    // Without project metadata, no file is written and nothing is logged.
    val projectMetadata = dependencyAnalysis.getProjectMetadata() ?: return
    LOG.info("Running Dependency Analysis project describer")
    val spdxConverter = project.getUserData(ProjectAnalyzer.spdxKey)
    // A failing write does not cancel the other writes, and this call returns only after every
    // launched write has finished.
    supervisorScope {
      val qodanaSpdx = ThirdPartyDependencies.createSbomObject(projectMetadata, "qodana.spdx", exclude, spdxConverter)
      launch(CoroutineName("dependency analysis qodana SPDX")) {
        writeData("qodana.spdx.json", path) { qodanaSpdx.serializeAsDocument(it) }
      }
      launch(CoroutineName("dependency analysis thirdPartySoftwareList json")) {
        writeData("thirdPartySoftwareList.json", path) { qodanaSpdx.serializeAsDocument(it) }
      }
      for (type in listOf("csv", "html", "xml", "md")) {
        launch(CoroutineName("dependency analysis $type")) {
          writeData("thirdPartySoftwareList.$type", path) {
            // The type string picks the output format, so each format builds its own object.
            ThirdPartyDependencies.createSbomObject(projectMetadata, type, exclude, spdxConverter).serializeAsDocument(it)
          }
        }
      }
      launch(CoroutineName("dependency analysis third-party-libraries.json")) {
        val json = ThirdPartyDependencies.createSbomObject(projectMetadata, "json", exclude)
        writeData("third-party-libraries.json", path) {
          JsonSbomLegacy(json.data).serializeAsDocument(it)
        }
      }
      launch(CoroutineName("dependency analysis project metadata")) {
        writeData("projectMetadata.json", path) { writeProjectMetadata(projectMetadata, it) }
      }
      launch(CoroutineName("dependency analysis license dict")) {
        writeData("licenseDict.json", path) { writeLicenseDict(projectMetadata, it) }
      }
      launch(CoroutineName("dependency analysis license rules")) {
        writeData("licenseRules.json", path) { writeLicenseRules(Compatibility.compatibilityRules, it) }
      }
    }
  }

  private suspend fun writeData(filename: String, projectHome: Path, writeAction: (Writer) -> Unit) {
    // If the coroutine is cancelled, the blocking file write is interrupted rather than left
    // running.
    runInterruptible(staticAnalysisDispatchers.IO) {
      val path = projectHome.resolve(filename)
      LOG.info("Writing file: $path")
      // Creates the output directory if it does not exist yet.
      path.parent.createDirectories()
      // An existing file is truncated. The writer is closed even when writeAction throws.
      BufferedWriter(OutputStreamWriter(path.outputStream(), UTF_8)).use(writeAction)
    }
  }

}
