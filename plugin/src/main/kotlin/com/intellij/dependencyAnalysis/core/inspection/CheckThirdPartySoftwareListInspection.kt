/*
 * Checks that the project's thirdPartySoftwareList.json agrees with the current SBOM data,
 * reporting every finding against the root module. Inside the wrapper's evaluation it first asks
 * checkProblemLicense whether any module has a flattened dependency with undetected licenses. If
 * so, one problem is reported and the file comparison is skipped. Otherwise
 * checkThirdPartyLicenseList reports a missing file, missing SBOM data, or content that differs or
 * cannot be parsed. Both checks pass message keys to reportProblem. The evaluation returns an
 * empty array, because findings go to the wrapper directly.
 */
package com.intellij.dependencyAnalysis.core.inspection

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.intellij.analysis.AnalysisScope
import com.intellij.codeInspection.GlobalInspectionContext
import com.intellij.codeInspection.GlobalInspectionTool
import com.intellij.codeInspection.InspectionManager
import com.intellij.codeInspection.ProblemDescriptionsProcessor
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.dependencyAnalysis.core.DependencyAnalysisBundle
import com.intellij.dependencyAnalysis.core.export.SbomData
import com.intellij.dependencyAnalysis.core.inspection.wrapper.LicenseInspectionWrapperGlobal
import com.intellij.dependencyAnalysis.core.model.DependencyAnalysis
import com.intellij.dependencyAnalysis.core.model.ProjectMetadata
import com.intellij.dependencyAnalysis.core.utils.rootModule
import com.intellij.dependencyAnalysis.core.utils.getFlatUniqueDependencies
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.module.Module
import com.intellij.openapi.progress.runBlockingCancellable
import com.jetbrains.themis.areDetected
import java.io.File

private val LOG = logger<CheckThirdPartySoftwareListInspection>()

class CheckThirdPartySoftwareListInspection : GlobalInspectionTool() {
    override fun getStaticDescription(): String =
        DependencyAnalysisBundle.getMessage("description.third.party.software")

    override fun isGraphNeeded() = false

    override fun isReadActionNeeded(): Boolean = false

    override fun runInspection(
        scope: AnalysisScope,
        manager: InspectionManager,
        globalContext: GlobalInspectionContext,
        problemDescriptionsProcessor: ProblemDescriptionsProcessor,
    ) {
        val wrapper = LicenseInspectionWrapperGlobal(scope, manager, globalContext, problemDescriptionsProcessor)
        LOG.info("Start ${this@CheckThirdPartySoftwareListInspection::class.java.name}")
        val project = scope.project
        // The root module is nullable, and it is passed as it stands to every reportProblem call.
        val rootModule = project.rootModule

        wrapper.wrapEvaluation {
            val projectMetadata = wrapper.getData() ?: return@wrapEvaluation emptyArray<ProblemDescriptor>()
            // The two checks are exclusive: the file is compared only when every dependency's
            // licenses are detected.
            if (!checkProblemLicense(wrapper, rootModule, projectMetadata)) {
                checkThirdPartyLicenseList(wrapper, rootModule, scope, projectMetadata)
            }
            LOG.info("End ${this@CheckThirdPartySoftwareListInspection::class.java.name}")
            emptyArray<ProblemDescriptor>()
        }
    }

    private fun checkContentOfFile(
        pathFile: File,
        generatedData: List<SbomData>,
    ): Boolean {
        // Gson needs the TypeToken to rebuild a typed List<SbomData> instead of a list of untyped
        // maps.
        val readData =
            Gson().fromJson<List<SbomData>?>(
                pathFile.readText(),
                object : TypeToken<List<SbomData>>() {}.type,
            )
        // Returns true on a mismatch. Empty JSON text gives null and counts as a mismatch. List
        // equality is element by element, so the same entries in a different order also differ.
        return readData == null || readData != generatedData
    }

    private fun checkProblemLicense(
        wrapper: LicenseInspectionWrapperGlobal,
        rootModule: Module?,
        projectMetadata: ProjectMetadata,
    ): Boolean {
        // Stops at the first module with any dependency whose licenses areDetected rejects.
        val problemLicense =
            projectMetadata.modules.any { m ->
                m.dependencies.getFlatUniqueDependencies().any { d -> !areDetected(d.licenses) }
            }
        if (problemLicense) {
            wrapper.reportProblem("message.check.software.list.none", rootModule)
            return true
        }
        return false
    }

    private fun checkThirdPartyLicenseList(
        wrapper: LicenseInspectionWrapperGlobal,
        rootModule: Module?,
        scope: AnalysisScope,
        projectMetadata: ProjectMetadata,
    ) {
        // The list is looked for directly under the metadata's project path.
        val thirdPartyList = File("${projectMetadata.path}/thirdPartySoftwareList.json")
        if (thirdPartyList.exists()) {
            // Read, parse, and lookup errors inside this block are all caught and reported as a
            // mismatch.
            runCatching {
                val data =
                    runBlockingCancellable {
                        DependencyAnalysis.getInstance(scope.project).getCurrentSbomFile()?.data
                    }

                if (data == null) {
                    wrapper.reportProblem("message.problem.sbom.dependencies", rootModule)
                    // runCatching is inline, so this return leaves checkThirdPartyLicenseList
                    // entirely, and onFailure does not run.
                    return
                }
                if (checkContentOfFile(thirdPartyList, data)) {
                    wrapper.reportProblem("message.check.software.list.not.equal", rootModule)
                }
            }.onFailure {
                LOG.info("Error of json syntax", it)
                // A failure is reported with the same key as differing content, so the two cases
                // look alike in the results.
                wrapper.reportProblem("message.check.software.list.not.equal", rootModule)
            }
        } else {
            // With no file at all, nothing is read and the SBOM is not looked up.
            wrapper.reportProblem("message.check.software.list.not.file", rootModule)
        }
    }
}
