package com.intellij.dependencyAnalysis.core.model

import com.intellij.dependencyAnalysis.core.export.JsonSbomLegacy
import com.intellij.dependencyAnalysis.core.export.ThirdPartyDependencies
import com.intellij.dependencyAnalysis.core.export.export
import com.intellij.dependencyAnalysis.core.export.exportLicenseDict
import com.intellij.dependencyAnalysis.core.export.exportNew
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.util.io.createDirectories
import com.jetbrains.themis.Compatibility

import java.io.FileWriter
import java.nio.charset.StandardCharsets
import java.nio.file.Path

import kotlinx.coroutines.runInterruptible

import org.jetbrains.qodana.staticAnalysis.staticAnalysisDispatchers
import org.jetbrains.qodana.staticAnalysis.projectDescription.QodanaProjectDescriber

private val LOG = logger<DependencyAnalysisDescriber>()

const val PROJECT_METADATA_FILE_NAME = "projectMetadata"
const val LICENSE_DICT = "licenseDict"
const val LICENSE_RULES_FILE_NAME = "licenseRules.json"
const val THIRD_PARTY_SOFTWARE_LIST_FILE_NAME = "thirdPartySoftwareList"
const val THIRD_PARTY_LIBRARIES = "third-party-libraries"

class DependencyAnalysisDescriber : QodanaProjectDescriber {
    override val id: String = "Dependency Analysis"

    /**
     * Writes nothing; all output files come from describeAfterWork.
     */
    override suspend fun describe(path: Path, project: Project) {}

    suspend fun describeAfterWork(path: Path, project: Project) {
        val audit = DependencyAnalysis.getInstance(project)
        val sbomDependencyExclude = audit.sbomDependencyExclude
        // Without metadata nothing is written, not even the license rules.
        val projectMetadata = audit.getProjectMetadata() ?: return
        LOG.info("Running Dependency Analysis project describer")

        val spdxConverter = project.getUserData(ProjectAnalyzer.spdxKey)
        val jsonSpdx = ThirdPartyDependencies.createSbomObject(projectMetadata,
                                                               "qodana.spdx", sbomDependencyExclude,
                                                               spdxConverter).createDocument()
        write("qodana.spdx.json", path, jsonSpdx)
        write("$THIRD_PARTY_SOFTWARE_LIST_FILE_NAME.json", path, jsonSpdx)
        // Each extension is both the file suffix and the format argument to createSbomObject.
        listOf("csv", "html", "xml", "md").forEach {
            val name = "$THIRD_PARTY_SOFTWARE_LIST_FILE_NAME.$it"
            val data = ThirdPartyDependencies.createSbomObject(projectMetadata, it, sbomDependencyExclude,
                                                               spdxConverter).createDocument()
            write(name, path, data)
        }
        val dependenciesJSON = ThirdPartyDependencies.createSbomObject(projectMetadata, "json", sbomDependencyExclude)
        val jsonLegacy = JsonSbomLegacy(dependenciesJSON.data).createDocument()
        write("$THIRD_PARTY_LIBRARIES.json", path, jsonLegacy)
        val projectMetadataJson = exportNew(projectMetadata)
        write("$PROJECT_METADATA_FILE_NAME.json", path, projectMetadataJson)
        val licenseDataJson = exportLicenseDict(projectMetadata)
        write("$LICENSE_DICT.json", path, licenseDataJson)
        val licenseRules = Compatibility.compatibilityRules
        val licenseRuleJson = licenseRules.export()
        write(LICENSE_RULES_FILE_NAME, path, licenseRuleJson)
    }

    private suspend fun write(fileName: String, path: Path, data: String) {
        // Blocking file I/O runs on the IO dispatcher, and cancelling the coroutine interrupts it.
        runInterruptible(staticAnalysisDispatchers.IO) {
            val file = path.resolve(fileName)
            // Ensures the output directory exists before writing. An existing file is overwritten,
            // and text is always UTF-8.
            file.parent.createDirectories()
            FileWriter(file.toFile(), StandardCharsets.UTF_8).use { it.write(data) }
        }
    }
}
