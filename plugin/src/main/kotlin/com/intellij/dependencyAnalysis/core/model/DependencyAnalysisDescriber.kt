/*
 * After analysis finishes, this writes a project's dependency and license reports into an output
 * directory. describeAfterWork reads the project metadata and the SBOM exclusion set, then
 * launches one child coroutine per output file inside a supervisorScope. Because of the
 * supervisorScope, one failing writer does not cancel its siblings, and the call returns only
 * after every child has ended. Every file goes through writeData, which runs the blocking write on
 * an IO dispatcher, creates the parent directory and closes the writer. describe does nothing, so
 * output exists only after work.
 */
@file:JvmName("DependencyAnalysisDescriberKt")

package com.intellij.dependencyAnalysis.core.model

import com.intellij.dependencyAnalysis.core.export.Export
import com.intellij.dependencyAnalysis.core.export.JsonSbomLegacy
import com.intellij.dependencyAnalysis.core.export.SbomData
import com.intellij.dependencyAnalysis.core.export.ThirdPartyDependencies
import com.intellij.dependencyAnalysis.core.export.writeLicenseDict
import com.intellij.dependencyAnalysis.core.export.writeLicenseRules
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.util.SystemProperties
import com.intellij.util.io.createDirectories
import com.jetbrains.themis.Compatibility
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.supervisorScope
import org.jetbrains.qodana.staticAnalysis.projectDescription.QodanaProjectDescriber
import org.jetbrains.qodana.staticAnalysis.staticAnalysisDispatchers
import java.io.Writer
import java.nio.file.Path
import kotlin.io.path.bufferedWriter

internal val LOG = logger<DependencyAnalysisDescriber>()

const val THIRD_PARTY_LIBRARIES = "third-party-libraries"

/**
 * A system property read as a boolean that defaults to false; when it is true,
 * projectMetadata.json gets the full form instead of the compact one.
 */
const val licenseAuditV2PropertyName = "qodana.license.audit.v2"

const val PROJECT_METADATA_FILE_NAME = "projectMetadata.json"

const val LICENSE_DICT = "licenseDict.json"

const val LICENSE_RULES_FILE_NAME = "licenseRules.json"

/**
 * This is a base name with no extension; the writers append one per format, such as json, csv,
 * html, xml or md.
 */
const val THIRD_PARTY_SOFTWARE_LIST_FILE_NAME = "thirdPartySoftwareList"

class DependencyAnalysisDescriber : QodanaProjectDescriber {

  override val id: String = "Dependency Analysis"

  override suspend fun describe(path: Path, project: Project) {
  }

  override suspend fun describeAfterWork(path: Path, project: Project) {

    val analysis = DependencyAnalysis.getInstance(project)
    val sbomDependencyExclude = analysis.sbomDependencyExclude

    // If the analysis has no metadata, the method returns before logging and writes no file at
    // all.
    val projectMetadata = analysis.getProjectMetadata() ?: return
    LOG.info("Running Dependency Analysis project describer")
    val spdxConverter = project.getUserData(ProjectAnalyzer.spdxKey)

    supervisorScope {

      // This SBOM object is built once and shared by the next two launches, which write the same
      // document under two file names.
      val spdxJson = ThirdPartyDependencies.createSbomObject(projectMetadata, "qodana.spdx", sbomDependencyExclude, spdxConverter)

      launch(CoroutineName("dependency analysis qodana SPDX")) {
        writeQodanaSpdx(path, spdxJson)
      }

      launch(CoroutineName("dependency analysis thirdPartySoftwareList json")) {
        writeThirdPartySoftwareListJson(path, spdxJson)
      }

      // Each type becomes both a file extension and the format name passed to createSbomObject;
      // for example, "md" produces thirdPartySoftwareList.md.
      val licenseReportTypes = listOf("csv", "html", "xml", "md")
      for (type in licenseReportTypes) {
        launch(CoroutineName("dependency analysis $type")) {
          writeReport(type, path, projectMetadata, sbomDependencyExclude, spdxConverter)
        }
      }

      launch(CoroutineName("dependency analysis third-party-libraries.json")) {
        writeThirdPartyLibrariesJson(projectMetadata, sbomDependencyExclude, path)
      }

      // The conversion runs in the calling coroutine before anything is launched; only the file
      // write itself happens in a child.
      val projectMetadataJson = projectMetadata.toProjectMetadataJson()
      writeLicenseAuditFile(projectMetadataJson, path)

      launch(CoroutineName("dependency analysis license dict")) {
        writeData(LICENSE_DICT, path) {
          writer -> projectMetadata.writeLicenseDict(writer)
        }
      }

      launch(CoroutineName("dependency analysis license rules")) {
        writeData(LICENSE_RULES_FILE_NAME, path) { writer ->
          val rules = Compatibility.getCompatibilityRules()
          rules.writeLicenseRules(writer)
        }
      }
    }
  }

  /**
   * Defined as a CoroutineScope extension so that its launch becomes a child of the caller's
   * supervisorScope. The property is read before the launch, at call time.
   */
  internal fun CoroutineScope.writeLicenseAuditFile(projectMetadataJson: ProjectMetadataJson,
                                                    path: Path) {
    val licenseV2Enabled = SystemProperties.getBooleanProperty(licenseAuditV2PropertyName, false)
    launch(CoroutineName("dependency analysis project metadata")) {
      writeData(PROJECT_METADATA_FILE_NAME, path) { writer ->
        if (licenseV2Enabled) projectMetadataJson.write(writer)
        else projectMetadataJson.toCompactJson().write(writer)
      }
    }
  }

  private suspend fun writeQodanaSpdx(path: Path, qodanaSpdx: Export<SbomData, ProjectMetadata>) {
    writeData("qodana.spdx.json", path) { qodanaSpdx.serializeAsDocument(it) }
  }

  private suspend fun writeThirdPartySoftwareListJson(path: Path, qodanaSpdx: Export<SbomData, ProjectMetadata>) {
    writeData("$THIRD_PARTY_SOFTWARE_LIST_FILE_NAME.json", path) { qodanaSpdx.serializeAsDocument(it) }
  }

  private suspend fun writeReport(type: String, path: Path, projectMetadata: ProjectMetadata,
                                  exclude: Set<String>, spdxConverter: SpdxConverter?) {
    writeData("$THIRD_PARTY_SOFTWARE_LIST_FILE_NAME.$type", path) {
      ThirdPartyDependencies.createSbomObject(projectMetadata, type, exclude, spdxConverter).serializeAsDocument(it)
    }
  }

  private suspend fun writeThirdPartyLibrariesJson(projectMetadata: ProjectMetadata, exclude: Set<String>, path: Path) {
    val json = ThirdPartyDependencies.createSbomObject(projectMetadata, "json", exclude)
    writeData("$THIRD_PARTY_LIBRARIES.json", path) {
      JsonSbomLegacy(json.data).serializeAsDocument(it)
    }
  }

  private suspend fun writeData(
    fileName: String, path: Path,
    write: (Writer) -> Unit
  ) {
    // runInterruptible moves the blocking file I/O onto the IO dispatcher, and it turns coroutine
    // cancellation into a thread interrupt.
    runInterruptible(staticAnalysisDispatchers.IO) {
      val file = path.resolve(fileName)
      LOG.info("Writing file: $file")
      val parentPath = file.parent
      // The output directory must exist before the file is opened, so nested file names work too.
      parentPath.createDirectories()
      // use closes the writer even when write throws, which flushes whatever is still buffered.
      file.bufferedWriter().use { writer ->
        write(writer)
      }
    }
  }

}
