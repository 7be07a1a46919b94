/*
 * Collects license and dependency metadata for one project at most once per collection cycle and
 * publishes the outcome through a state flow that readers query. A mutex serialises `run` so only
 * one collection executes. `obtainMetadata` loads the config, adjusts the global `Compatibility`
 * rules and then runs the analyzers. It then applies a fixed chain of enrichment steps that mutate
 * the same `ProjectMetadata` in place. Configuration lives in `myDependencyAnalysisConfig`, which
 * is also copied into the static `InspectionConfig` fields. `clearProjectMetadata` resets the
 * state so a later `run` collects again.
 */
package com.intellij.dependencyAnalysis.core.model

import com.intellij.analysis.AnalysisScope
import com.intellij.dependencyAnalysis.core.export.Export
import com.intellij.dependencyAnalysis.core.export.SbomData
import com.intellij.dependencyAnalysis.core.export.ThirdPartyDependencies
import com.intellij.dependencyAnalysis.core.inspection.InspectionConfig
import com.intellij.dependencyAnalysis.core.utils.getFlatDependencies
import com.intellij.dependencyAnalysis.core.utils.getNoneLicense
import com.intellij.dependencyAnalysis.core.utils.path
import com.intellij.dependencyAnalysis.core.utils.isNotNone
import com.intellij.dependencyAnalysis.core.utils.matchesWildcard
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.util.text.StringUtil
import com.jetbrains.themis.Compatibility
import com.jetbrains.themis.Detector
import com.jetbrains.themis.License
import com.jetbrains.themis.areDetected
import git4idea.repo.GitRepositoryManager
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.jetbrains.annotations.TestOnly
import org.jetbrains.qodana.staticAnalysis.inspections.config.DependencyAnalysisConfig
import org.jetbrains.qodana.staticAnalysis.inspections.config.getQodanaAnalysisConfig

@Service(Service.Level.PROJECT)
class DependencyAnalysis(private val project: Project) : Disposable {
    /**
     * Starts equal to a config built from the current `InspectionConfig` statics; `updateConfig`
     * relies on that equality to tell whether the config has since been replaced, for example by
     * `setConfig`.
     */
    private var myDependencyAnalysisConfig =  DependencyAnalysisConfig(enablePackageSearch = InspectionConfig.PACKAGE_SEARCH_STATUS, raiseLicenseProblems = InspectionConfig.RAISE_PROBLEMS)
    sealed class ProjectMetadataState {
        object NotCollected : ProjectMetadataState()
        data class Collected(val data: ProjectMetadata) : ProjectMetadataState()
        object Failure: ProjectMetadataState()
    }
    /**
     * `run` only proceeds from `NotCollected`, so both `Collected` and `Failure` block further
     * collection until `clearProjectMetadata` resets the state.
     */
    private val data: MutableStateFlow<ProjectMetadataState> = MutableStateFlow(ProjectMetadataState.NotCollected)

    /**
     * Conflated, so repeated sends keep only one pending signal; it is sent after each collection
     * and closed in `dispose`.
     */
    private val channelCollectedState = Channel<Unit>(Channel.CONFLATED)
    private val mutex = Mutex()

    /**
     * Run analysis and collect metadata.
     * Does nothing if metadata has already been collected or has failed.
     */
    suspend fun run(scope: AnalysisScope, isHeadlessMode: Boolean = true, onSuccess: () -> Unit = {}) {
        // The state check and the collection share one lock, so a second concurrent caller waits
        // and then sees `Collected` or `Failure` and skips the work.
        mutex.withLock {
            if (data.value == ProjectMetadataState.NotCollected) {
                this.obtainMetadata(scope, isHeadlessMode)
                channelCollectedState.send(Unit)
            }
        }
    }

    /**
     * Any exception from any step ends the pipeline with `Failure`. Changes already made to
     * `Compatibility` or `overridedDependencies` by earlier steps are kept.
     */
    private suspend fun obtainMetadata(scope: AnalysisScope, isHeadlessMode: Boolean) {
        Logger.getInstance(DependencyAnalysis::class.java).info("Collect data")
        runCatching {
            ProjectAnalyzer.isBatchMode.set(isHeadlessMode)
            // The built-in rules come first, then the config is loaded, then its rules are layered
            // on top, and finally its flags are copied into the statics.
            addCompatibilityRules()
            updateConfig()
            updateCompatibilityFromConfig()
            initializeAnalyzeParameters()

            val projectMetadata = analyzeWithBaseline(scope)
            applyChecksum(projectMetadata)
            applyDownloadLocation(projectMetadata)
            applyCustomDependencies(projectMetadata)
            // Runs before `applyDependencyOverrides`, so the recorded lists are the licenses as
            // found before the overrides reassign them.
            fillOverridedDependencies(projectMetadata)
            applyDependencyOverrides(projectMetadata)
            projectMetadata.shareModuleVersion()
            projectMetadata.shareModuleSupplier()
            projectMetadata.shareModuleLicense()
            // Runs after licenses are shared between modules and before
            // `applyProjectLicenseOverride`, which can still replace the proprietary result.
            makeProprietaryLicense(projectMetadata)
            applyProjectLicenseOverride(projectMetadata)
            // Runs last, so the synthetic "Custom" module is dropped unless `modulesToAnalyze`
            // names it.
            filterModules(projectMetadata)
            Logger.getInstance(DependencyAnalysis::class.java).info("Obtained ProjectMetadata")
            data.emit(ProjectMetadataState.Collected(projectMetadata))
        }.onFailure {
            data.emit(ProjectMetadataState.Failure)
            Logger.getInstance(DependencyAnalysis::class.java).info(it)
        }
    }

    /**
     * Copies the config flags into the global `InspectionConfig`, so they apply to all readers of
     * those statics, not just this instance.
     */
    private fun initializeAnalyzeParameters(){
        InspectionConfig.RAISE_PROBLEMS = myDependencyAnalysisConfig.raiseLicenseProblems
        InspectionConfig.PACKAGE_SEARCH_STATUS = myDependencyAnalysisConfig.enablePackageSearch
    }

    /**
     * Adds "Classpath-exception-2.0" as allowed for every license that already has a rule, and
     * "MPL-2.0" as allowed under "Apache-2.0"; this repeats on every collection.
     */
    private fun addCompatibilityRules() {
        Compatibility.compatibilityRules.forEach { (projectLicense, _) ->
            Compatibility.updateAllowed(projectLicense, listOf("Classpath-exception-2.0"))
        }
        Compatibility.updateAllowed("Apache-2.0", listOf("MPL-2.0"))
    }

    private fun updateConfig() {
        // Returns without change when the config no longer equals the defaults built from the
        // statics. The qodana config therefore replaces it only while it is still at its defaults.
        if (myDependencyAnalysisConfig != DependencyAnalysisConfig(enablePackageSearch = InspectionConfig.PACKAGE_SEARCH_STATUS, raiseLicenseProblems = InspectionConfig.RAISE_PROBLEMS)) return

        getQodanaAnalysisConfig(project)?.dependencyAnalysis?.let {
            myDependencyAnalysisConfig = it
        }
    }

    private suspend fun analyzeWithBaseline(scope: AnalysisScope): ProjectMetadata {
        val spdx = getSpdxConverter()
        val modules = getModuleAnalysis(scope)
        return createProjectMetadata(modules, spdx)
    }

    private suspend fun getSpdxConverter(): SpdxConverter? {
        return if (SpdxConverter.fileIsExist(project)) {
            SpdxConverter.buildSpdxConverter(project)
        } else {
            null
        }
    }

    private suspend fun getModuleAnalysis(scope: AnalysisScope): List<ModuleMetadata> {
        return ProjectAnalyzer.runAnalyzers(scope)
    }

    private suspend fun createProjectMetadata(modules: List<ModuleMetadata>, spdx: SpdxConverter?): ProjectMetadata {
        return ProjectMetadata(
            path = project.path.toString(),
            name = project.name,
            projectLicenses = getProjectLicense(),
            modules = modules.toList()
        ).also { pm ->
            spdx?.completeProjectMetadata(pm)
        }
    }
    /**
     * Yields null while state is `NotCollected` or `Failure`.
     */
    suspend fun getProjectMetadata(): ProjectMetadata? {
        // While a run holds the mutex, wait until it releases it.
        if (mutex.isLocked)
            // An empty `withLock` just suspends until the running collection releases the mutex.
            mutex.withLock { }
        return (data.value as? ProjectMetadataState.Collected)?.data
    }

    suspend fun getCurrentSbomFile(): Export<SbomData, ProjectMetadata>? {
        val metadata = getProjectMetadata()
        // Builds a JSON SBOM that leaves out dependencies whose names are in
        // `sbomDependencyExclude`; returns null when no metadata is available.
        return metadata?.let { ThirdPartyDependencies.createSbomObject(it, "json", excludedDependencies = sbomDependencyExclude) }
    }

    private fun applyChecksum(pm: ProjectMetadata) {
        val manager = GitRepositoryManager.getInstance(project)
        // Returns without change when the guessed project directory is not a git repository root
        // or there is no current revision.
        val projectRepository = manager.getRepositoryForRoot(ProjectUtil.guessProjectDir(project)) ?: return
        val hash = projectRepository.currentRevision ?: return
        // The current git revision hash becomes a SHA1 checksum for the project and for every
        // module that lacks one.
        val gitCheckSum = Checksum(Algorithm.SHA1, hash)

        if (pm.checkSum == null)
            pm.checkSum = gitCheckSum

        pm.modules.forEach {
            if (it.checkSum == null)
                it.checkSum = gitCheckSum
        }
    }

    private fun applyDownloadLocation(pm: ProjectMetadata) {
        val manager = GitRepositoryManager.getInstance(project)
        val projectRepository = manager.getRepositoryForRoot(ProjectUtil.guessProjectDir(project)) ?: return
        // Only the remote named "origin" is used; if it is missing, `projectRemote` is null and
        // the download locations stay unset.
        val projectRemote = projectRepository.remotes.firstOrNull { it.name == "origin" }?.firstUrl

        if (pm.downloadLocation == null)
            pm.downloadLocation = projectRemote

        pm.modules.forEach { m ->
            if (m.downloadLocation == null)
                m.downloadLocation = projectRemote
        }
    }

    private fun updateCompatibilityFromConfig() {
        // Each rule's allowed and prohibited lists are applied to every license key the rule
        // lists.
        myDependencyAnalysisConfig.licenseRules.forEach { rule ->
            rule.keys.forEach { license ->
                Compatibility.updateAllowed(license, rule.allowed)
                Compatibility.updateProhibited(license, rule.prohibited)
            }
        }
    }

    private fun applyProjectLicenseOverride(pm: ProjectMetadata) {
        // When the config names project licenses, every module's licenses are replaced by them;
        // `pm.projectLicenses` itself is left untouched.
        if (myDependencyAnalysisConfig.projectLicenses.isNotEmpty()) {
            val projectLicenses = myDependencyAnalysisConfig.projectLicenses.map { it.toLicense() }
            pm.modules.forEach { module ->
                module.licenses = projectLicenses
            }
        }
    }

    /**
     * For each override, each flattened dependency that matches both name and version maps its
     * identifier to its current licenses; a later match with the same identifier overwrites the
     * earlier one.
     */
    private fun fillOverridedDependencies(pm: ProjectMetadata) {
        myDependencyAnalysisConfig.dependencyOverrides.forEach { override ->
            pm.modules.forEach { module ->
                val deps = module.dependencies.getFlatDependencies().filter {
                    nameMatches(it.name, override.name) && versionMatches(it.version, override.version)
                }
                deps.forEach {
                    overridedDependencies[it.identifier] = it.licenses
                }
            }
        }
    }

    private fun makeProprietaryLicense(pm: ProjectMetadata) {
        pm.modules.forEach { m ->
            m.licenses = when {
                // A module with no licenses, or with exactly one "NONE" license, becomes
                // proprietary; a list mixing "NONE" with others is kept as is.
                m.licenses.isEmpty() -> listOf(getProprietaryLicense(Detector))
                (m.licenses.size == 1) && (m.licenses.first().key == "NONE") -> listOf(getProprietaryLicense(Detector))
                else -> m.licenses
            }
        }
    }

    private suspend fun getProjectLicense(): List<License> {
        val licenses = CacheWrapper.detectLicensesFromFolder(project.path)
        // Without any detected or non-detected licenses the project has no license files,
        // so it is treated as proprietary.

        return when {
            // Detected licenses are returned unchanged. Undetected but present license files yield
            // a proprietary license carrying the first file's text, or the default proprietary
            // text if it has none.
            licenses.areDetected() -> licenses
            licenses.isNotNone() -> {
                val currentLicense = licenses.getOrNull(0)//may be multi-licensing case
                val licenseText = currentLicense?.text ?: getProprietaryText()
                listOf(getProprietaryLicense(Detector).copy(
                    text = licenseText)
                )
            }

            else -> listOf(getProprietaryLicense(Detector))
        }
    }

    private fun applyCustomDependencies(pm: ProjectMetadata) {
        val customModuleDeps = mutableListOf<Dependency>()
        myDependencyAnalysisConfig.customDependencies.forEach {
            // A custom dependency whose module name matches an existing module is appended there,
            // tagged with that module's name.
            pm.modules.firstOrNull { m -> m.name == it.module }?.apply {
                dependencies += Dependency(it, moduleName = this.name)
            } ?: run {
                // Unmatched custom dependencies are gathered for a synthetic module.
                customModuleDeps += Dependency(it)
            }
            val d = Dependency(it)
            // Every custom dependency is registered with the none license, whether or not its
            // module was found.
            overridedDependencies[d.identifier] = getNoneLicense()
        }
        if (customModuleDeps.isNotEmpty())
            // The "Custom" module is a copy of the first module by path, with its dependencies and
            // name replaced. With no modules, `first()` throws, and `obtainMetadata` turns that
            // into `Failure`.
            pm.modules = pm.modules.sortedBy { it.path }.first().let {
                pm.modules + it.copy(dependencies = customModuleDeps, name = "Custom")
            }
    }

    private fun filterModules(pm: ProjectMetadata) {
        // An empty `modulesToAnalyze` keeps every module; otherwise names must match exactly.
        if (myDependencyAnalysisConfig.modulesToAnalyze.isEmpty()) return
        val allowedModules = myDependencyAnalysisConfig.modulesToAnalyze.map { it.name }.toSet()
        pm.modules = pm.modules.filter { it.name in allowedModules }
    }

    private fun applyDependencyOverrides(pm: ProjectMetadata) {
        myDependencyAnalysisConfig.dependencyOverrides.forEach { override ->
            pm.modules.forEach { module ->
                module.dependencies.getFlatDependencies().filter {
                    nameMatches(it.name, override.name)
                }.apply {
                    filter { versionMatches(it.version, override.version) }.forEach {
                        it.copyrightText = override.copyrightText ?: it.copyrightText
                    }
                    filter { dependency ->
                        versionMatches(dependency.version, override.version)
                    }.forEach { dependency ->
                        dependency.licenses = override.licenses.takeIf { it.isNotEmpty() }?.map { it.toLicense() } ?: dependency.licenses
                        dependency.homepageUrl = override.url ?: dependency.homepageUrl
                    }
                }
            }
        }
    }

    private fun nameMatches(name: String, overrideName: String): Boolean {
        // Exact equality is checked before the wildcard match.
        return name == overrideName || name.matchesWildcard(overrideName)
    }

    /**
     * For example, version "2.5.1" against ">= 2.0": the regex captures ">=" and "2.0", the
     * comparison is positive, so it returns true. A bare "1.4" has an empty operator and requires
     * equal versions, and text the regex rejects, such as "latest", returns false.
     */
    private fun versionMatches(version: String, overrideVersion: String): Boolean {
        if (version == overrideVersion)
            return true
        val regex = """(>=|<=|>|<|==)?\s*([\d.]+(?:[-.][\w\d]+)?)""".toRegex()
        val match = regex.matchEntire(overrideVersion) ?: return false

        val operator = match.groupValues[1]
        val constraintVersion = match.groupValues[2]

        val comparison = StringUtil.compareVersionNumbers(version, constraintVersion)
        return when (operator) {
            "<" -> comparison < 0
            ">" -> comparison > 0
            "<=" -> comparison <= 0
            ">=" -> comparison >= 0
            "==", "" -> comparison == 0
            else -> false
        }
    }

    companion object{
        fun getInstance(project: Project): DependencyAnalysis = project.service<DependencyAnalysis>()
    }

    /**
     * Only the dependency names from the ignore entries are exposed, recomputed from the config on
     * each access.
     */
    val dependencyIgnoreSet: Set<String>
        get() = myDependencyAnalysisConfig.dependencyIgnores.map { it.name }.toSet()

    internal val sbomDependencyExclude: Set<String>
        get() = myDependencyAnalysisConfig.dependencySbomExclude.map { it.name }.toSet()
    val analyzeDevDependencies: Boolean
        get() = myDependencyAnalysisConfig.analyzeDevDependencies

    internal val mapCacheDependency = ConcurrentHashMap<String, Dependency>()

    /**
     * Filled by `applyCustomDependencies` and `fillOverridedDependencies`, keyed by dependency
     * identifier.
     */
    internal val overridedDependencies: ConcurrentHashMap<String, List<License>> = ConcurrentHashMap()
    internal val incorrectProjectConfiguration = AtomicBoolean(false)

    @TestOnly
    fun setConfig(config: DependencyAnalysisConfig) {
        myDependencyAnalysisConfig = config
    }

    /**
     * Resets only the state; the config, `Compatibility` rules and the maps keep their contents.
     * It does not take the mutex.
     */
    internal suspend fun clearProjectMetadata() {
        data.emit(ProjectMetadataState.NotCollected)
    }

    override fun dispose() {
        channelCollectedState.close()
    }
}
