/*
 * Checks one module's dependencies against license rules, tags each dependency license as Unknown,
 * Prohibited or Uncategorized, and collects problem descriptors. checkDependencies clears problems
 * and calls checkModule, which sets the shared fields moduleChecking, psiFile, declaredDependency
 * and ancestorDependency. It then walks the direct dependencies by name, each followed by its
 * transitive-only dependencies. checkDependency runs the detection, package URL and compatibility
 * checks in that order. The private reportedDependencies map is never reset, so results carry over
 * between modules checked by the same instance.
 */
package com.intellij.dependencyAnalysis.core.inspection.wrapper

import com.intellij.analysis.AnalysisScope
import com.intellij.codeInspection.InspectionManager
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.codeInspection.util.InspectionMessage
import com.intellij.dependencyAnalysis.core.DependencyAnalysisBundle
import com.intellij.dependencyAnalysis.core.inspection.InspectionConfig
import com.intellij.dependencyAnalysis.core.model.Dependency
import com.intellij.dependencyAnalysis.core.model.DependencyAnalysis
import com.intellij.dependencyAnalysis.core.model.DependencyDeclaration
import com.intellij.dependencyAnalysis.core.model.ModuleMetadata
import com.intellij.dependencyAnalysis.core.model.ProjectMetadata
import com.intellij.dependencyAnalysis.core.utils.getHighestPriorityLicense
import com.intellij.dependencyAnalysis.core.utils.isUnknown
import com.intellij.dependencyAnalysis.core.utils.matchesWildcard
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.module.Module
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.psi.PsiFile
import com.jetbrains.themis.Compatibility
import com.jetbrains.themis.License
import com.jetbrains.themis.LicenseTagType
import com.jetbrains.themis.areDetected
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import org.jetbrains.qodana.staticAnalysis.staticAnalysisDispatchers

val LOG = Logger.getInstance(LicenseInspectionWrapperAbstract::class.java)

abstract class LicenseInspectionWrapperAbstract(open val scope: AnalysisScope,
                                                         open val manager: InspectionManager,
                                                         private val batchMode: Boolean) : LicenseInspectionWrapper {

  // Lazy, so the project service is first queried when a dependency is checked; entries are
  // compared both as exact names and as wildcard patterns.
  private val dependencyIgnoreSet: Set<String> by lazy {
    DependencyAnalysis.getInstance(scope.project).dependencyIgnoreSet
  }

  /**
   * Map of reported dependencies by identifier
   * */
  private var reportedDependencies: MutableMap<String, Dependency> = mutableMapOf()

  /**
   * Current checking module
   * */
  lateinit var moduleChecking: Module

  /**
   * List of [DependencyDeclaration] from current checking module
   * */
  var declaredDependency: List<DependencyDeclaration> = listOf()

  /**
   * List of [ProblemDescriptor] to show like problems in this inspection
   * */
  var problems: MutableList<ProblemDescriptor> = mutableListOf()

  // In batch mode checkModule replaces this with the module's build file; otherwise the value set
  // by the caller is kept.
  var psiFile: PsiFile? = null

  // Null while a direct dependency is checked and set to that dependency while its transitive
  // children are checked; checkDependency passes only whether it is non-null.
  var ancestorDependency: Dependency? = null

  // SupervisorJob keeps a failing child coroutine from cancelling its siblings in this scope.
  val coroutineScope = CoroutineScope(staticAnalysisDispatchers.Default + SupervisorJob())

  // Any Throwable from the evaluation or the configuration check is logged and replaced by the
  // configuration-error result instead of propagating.
  inline fun wrapEvaluation(evaluation: () -> Array<ProblemDescriptor>): Array<ProblemDescriptor> =
    try {
      evaluation() + reportWarningOfProjectConfiguration()
    } catch (e: Throwable) {
      LOG.warn(e)
      reportIncorrectConfiguration(e)
    }

  /**
   * Get warning if some configuration of project is not correct.
   */
  fun reportWarningOfProjectConfiguration(): Array<ProblemDescriptor> {
    val incorrectProjectConfiguration = DependencyAnalysis.getInstance(scope.project).incorrectProjectConfiguration
    val projectMetadata = runBlockingCancellable {
      DependencyAnalysis.getInstance(scope.project).getProjectMetadata()
    }
    // The configuration warning is added only when the flag is set and project metadata could be
    // obtained; a null argument selects the milder message.
    return if (incorrectProjectConfiguration.get() && projectMetadata != null) {
      reportIncorrectConfiguration(null)
    } else emptyArray()
  }

  // Blocks the calling thread, in a cancellable way, until obtainData completes.
  fun getData(onSuccess: () -> Unit = {}): ProjectMetadata? =
    runBlockingCancellable {
      obtainData(onSuccess)
    }

  @InspectionMessage
  protected fun createWrapMessage(e: Throwable?): String =
    if (e != null) DependencyAnalysisBundle.getMessage("message.incorrect.configuration.dependencies")
    else DependencyAnalysisBundle.getMessage("message.problem.configuration.dependencies")

  /**
   * Checks detected licenses and add Unknown tag if skip
   * @param generateProblem - not generate problem if [dependency] ready have another problem
   * */
  private fun checkDetectedLicense(dependency: Dependency, generateProblem: Boolean = true) {
    // Each undetected license gets an Unknown tag, but an UNKNOWN problem is raised only when none
    // of the licenses is detected.
    if (!areDetected(dependency.licenses)) {
      dependency.licenses.forEach { if (!it.isDetected) it.addTag(LicenseTagType.Unknown, "") }
      if (generateProblem && dependency.licenses.none { it.isDetected }) {
        generateProblem(ProblemType.UNKNOWN, dependency)
      }
    }
  }

  private fun checkPackageUrl(dependency: Dependency) {
    // Only an empty string counts as a missing URL, and only while the config switch is on.
    if (InspectionConfig.CHECK_PACKAGE_URL_STATUS && dependency.homepageUrl == "") {
      generateProblem(ProblemType.EMPTY_PACKAGE_URL, dependency)
    }
  }

  /**
   * Checks license compatibility and add respective Tags
   * @param moduleLicense - license of current checking module
   * */
  private fun checkLicenseCompatibility(dependency: Dependency, moduleLicense: License) {
    // associateBy keeps the last license for each key, so duplicate keys are checked once.
    val dependencyLicenses = dependency.licenses.associateBy { it.key }.values
    // A problem is raised only if no license is compatible: with MIT compatible and GPL not, GPL
    // still gets the Prohibited tag, but nothing is reported.
    val toGenerateProblem = !dependencyLicenses.any { Compatibility.isCompatible(it, moduleLicense) == true }
    dependencyLicenses.forEach { dependencyLicense ->
      if (dependencyLicense.isDetected && moduleLicense.isUnknown().not()) {
        // A NONE module license is shown as PROPRIETARY-LICENSE in messages, while tags keep the
        // raw key.
        val moduleLicenseKey = if (moduleLicense.key == "NONE") "PROPRIETARY-LICENSE" else moduleLicense.key
        when (Compatibility.isCompatible(dependencyLicense, moduleLicense)) {
          true -> Unit
          false -> {
            dependencyLicense.addTag(LicenseTagType.Prohibited, moduleLicense.key)
            if (toGenerateProblem) {
              generateProblem(ProblemType.PROHIBITED, dependency, dependencyLicense.key, moduleLicenseKey)
            }
          }
          // Null means the compatibility of the pair is not known, which is tagged differently
          // from an explicit refusal.
          null -> {
            dependencyLicense.addTag(LicenseTagType.Uncategorized, moduleLicense.key)
            if (toGenerateProblem) {
              generateProblem(ProblemType.UNCATEGORIZED, dependency, dependencyLicense.key, moduleLicenseKey)
            }
          }
        }
      }
    }
  }

  /**
   * Checks dependency and add Tags if skip
   * @param moduleLicense - license of current checking module
   * */
  private fun checkDependency(dependency: Dependency, moduleLicense: License) {
    // skip if dependency contains in ignoreSet
    if (dependencyIgnoreSet.contains(dependency.name)) return
    if (dependencyIgnoreSet.any { dependency.name.matchesWildcard(it) }) return
    // already checked for compatibility with this module license: only copy its tags
    val idDependencyCompatibility = dependency.getIdentifier(psiFile, moduleLicense.key, ancestorDependency != null)
    // A hit means this dependency was already evaluated in the same file, license and ancestor
    // context, so only its tags are reused and no problems are repeated.
    var reportedDependency: Dependency? = reportedDependencies[idDependencyCompatibility]
    if (reportedDependency != null) {
      copyTags(dependency.licenses, reportedDependency.licenses)
      return
    }
    // already checked for detected licenses: don't report the unknown license again
    val idDependencyDetected = dependency.identifier
    // The plain identifier ignores the module license, so an Unknown problem for a dependency is
    // reported once even if it is checked again under another license.
    reportedDependency = reportedDependencies[idDependencyDetected]
    if (reportedDependency != null) {
      checkDetectedLicense(dependency, generateProblem = false)
    } else {
      checkDetectedLicense(dependency)
      reportedDependencies[idDependencyDetected] = dependency
    }
    checkPackageUrl(dependency)
    checkLicenseCompatibility(dependency, moduleLicense)
    // Recorded only after all checks, so the stored dependency already carries every tag that
    // copyTags may reuse.
    reportedDependencies[idDependencyCompatibility] = dependency
  }

  /**
   * Copy tags from matched licenses in [licenseList] to [sourceLicenses]
   */
  private fun copyTags(sourceLicenses: List<License>, licenseList: List<License>) {
    for (license in sourceLicenses) {
      // Licenses with no same-key match in the reported dependency are left untouched.
      val licenseWithTag = licenseList.firstOrNull { it.key == license.key } ?: continue
      licenseWithTag.tags?.forEach {
        license.addTag(it.type, it.comment)
      }
    }
  }

  override fun checkDependencies(moduleMetadata: ModuleMetadata): MutableList<ProblemDescriptor>? {
    // A fresh list, so problems from a previously checked module are not returned again.
    problems = mutableListOf()
    checkModule(moduleMetadata)
    return problems
  }

  private fun checkModule(moduleMetadata: ModuleMetadata) {
    moduleChecking = moduleMetadata.module
    psiFile = if (batchMode) moduleMetadata.buildFile else psiFile
    declaredDependency = moduleMetadata.declaredDependency
    // Only the single highest-priority module license is used for all compatibility checks.
    val moduleLicenses = moduleMetadata.licenses.getHighestPriorityLicense()
    val dependenciesToAnalyse = moduleMetadata.dependencies.sortedBy { it.name }
    dependenciesToAnalyse.forEach { d ->
      ancestorDependency = null
      checkDependency(d, moduleLicenses)
      ancestorDependency = d
      val transitiveDependenciesToAnalyze = d.onlyTransitiveDependencies.sortedBy { it.name }
      transitiveDependenciesToAnalyze.forEach { child ->
        checkDependency(child, moduleLicenses)
      }
    }
  }

}
