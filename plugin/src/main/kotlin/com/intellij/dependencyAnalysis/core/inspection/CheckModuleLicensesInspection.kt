/*
 * Flags modules that declare no license, or only licenses that areNone accepts, as a global
 * inspection. runInspection builds a LicenseInspectionWrapperGlobal and reads the project metadata
 * through it inside wrapEvaluation. It then walks the module entries, handling each module name at
 * most once. Modules in the analysis scope, or those for which isSingleModuleLang holds, go to
 * checkLicenseNone, which reports through the wrapper. Because problems reach the wrapper
 * directly, the evaluation block hands back an empty array.
 */
package com.intellij.dependencyAnalysis.core.inspection

import com.intellij.analysis.AnalysisScope
import com.intellij.codeInspection.GlobalInspectionContext
import com.intellij.codeInspection.GlobalInspectionTool
import com.intellij.codeInspection.InspectionManager
import com.intellij.codeInspection.ProblemDescriptionsProcessor
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.dependencyAnalysis.core.DependencyAnalysisBundle
import com.intellij.dependencyAnalysis.core.inspection.wrapper.LicenseInspectionWrapperGlobal
import com.intellij.dependencyAnalysis.core.model.ModuleMetadata
import com.intellij.dependencyAnalysis.core.utils.areNone
import com.intellij.openapi.diagnostic.logger
import com.jetbrains.themis.LicenseTagType

private val LOG = logger<CheckModuleLicensesInspection>()

class CheckModuleLicensesInspection : GlobalInspectionTool() {
    override fun getStaticDescription(): String =
        DependencyAnalysisBundle.getMessage("description.module.licenses")

    override fun isGraphNeeded(): Boolean = false

    override fun isReadActionNeeded(): Boolean = false

    override fun runInspection(
        scope: AnalysisScope,
        manager: InspectionManager,
        globalContext: GlobalInspectionContext,
        problemDescriptionsProcessor: ProblemDescriptionsProcessor,
    ) {
        val wrapper = LicenseInspectionWrapperGlobal(
            scope,
            manager,
            globalContext,
            problemDescriptionsProcessor,
        )
        wrapper.wrapEvaluation {
            // A null result from getData ends the evaluation early, with nothing logged or
            // reported.
            val projectMetadata = wrapper.getData() ?: return@wrapEvaluation emptyArray<ProblemDescriptor>()
            LOG.info("Start ${this@CheckModuleLicensesInspection::class.java.name}")

            val reportedModuleNames = mutableSetOf<String>()
            for (moduleMetadata in projectMetadata.modules) {
                // Make sure we only report one problem per module.
                val moduleName = moduleMetadata.module.name
                // Several metadata entries can share a module name, and only the first of them is
                // considered.
                if (moduleName in reportedModuleNames) {
                    continue
                }
                // A module outside the scope is still checked when isSingleModuleLang is true for
                // its metadata.
                if (scope.containsModule(moduleMetadata.module) || moduleMetadata.isSingleModuleLang()) {
                    checkLicenseNone(wrapper, moduleMetadata)
                }
                // The name is recorded even when the scope test failed. For example, if the first
                // entry named "app" is out of scope, any later "app" entry is skipped without
                // being checked.
                reportedModuleNames.add(moduleMetadata.module.name)
            }
            LOG.info("End ${this@CheckModuleLicensesInspection::class.java.name}")
            // The array stays empty because findings were already passed to wrapper.reportProblem.
            emptyArray<ProblemDescriptor>()
        }
    }

    private fun checkLicenseNone(wrapper: LicenseInspectionWrapperGlobal, moduleMetadata: ModuleMetadata) {
        // An empty license list is treated the same as one whose licenses are all none.
        if (moduleMetadata.licenses.isEmpty() || moduleMetadata.licenses.areNone()) {
            // With an empty list this loop tags nothing, and only the report below happens.
            moduleMetadata.licenses.forEach { it.addTag(LicenseTagType.None, "") }
            wrapper.reportProblem(
                DependencyAnalysisBundle.getMessage("message.module.license.none", moduleMetadata.module.name),
                moduleMetadata.module,
            )
        }
    }
}
