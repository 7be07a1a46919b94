package com.intellij.dependencyAnalysis.jvm

import com.intellij.dependencyAnalysis.core.model.Dependency
import com.intellij.dependencyAnalysis.core.model.DependencyManager
import com.intellij.dependencyAnalysis.core.model.ProjectAnalyzer
import com.intellij.openapi.application.readActionUndispatched
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.roots.libraries.Library
import org.jetbrains.idea.packagesearch.api.PackageSearchApiClientService


const val MODULE_VERSION_EMPTY: String = "unspecified"
const val MAVEN_FILE_NAME: String = "pom.xml"
const val GRADLE_FILE_NAME: String = "build.gradle"

/**
 * Builds the dependency tree of the module libraries, enriched from jars, Package Search and pom licenses
 */
internal suspend fun extractModuleDependencies(module: Module, packageSearch: PackageSearchApiClientService?): List<Dependency> {
    LOG.debug("Extract Java dependencies from the module: ${module.name}")
    // In batch mode only the module's own libraries are used; otherwise a module without libraries
    // falls back to its ".main" module.
    val moduleLibraries = if (ProjectAnalyzer.isBatchMode.get()) getLibrary(module) else module.getLibraryFromMainModule()
    // PomLicensesCollector wraps the Package Search collector, which wraps the jar collector;
    // packageSearch may be null.
    return DependencyTreeFactory(
        PomLicensesCollector(
            module.project,
            CollectInformationFromPackageSearch(
                CollectInformationFromJar(module.project), packageSearch
            )
        )
    ).decorate(module, moduleLibraries)
}

/**
 * Matches a module named exactly "<name>.main", e.g. "app" finds "app.main".
 */
private fun Module.getModuleMain(): Module? =
    ProjectUtil.getModules(this@getModuleMain.project).firstOrNull { it.name == "${this@getModuleMain.name}.main" }

fun Module.containsLibraryInModuleMain() = (getModuleMain() != null)

private fun Module.getLibraryFromMainModule(): List<Library> {
    val libraries = getLibrary(this@getLibraryFromMainModule)
    if (libraries.isEmpty()) {
        // Returns an empty list when neither module has libraries.
        return this@getLibraryFromMainModule.getModuleMain()?.let { getLibrary(it) } ?: emptyList()
    } else {
        return libraries
    }
}

/**
 * Determines the dependency manager from the config file name
 * @return [DependencyManager] value
 */
internal fun typeConfigFile(fileName: String?): DependencyManager = when (fileName) {
    "$GRADLE_FILE_NAME.kts" -> DependencyManager.Gradle
    "$GRADLE_FILE_NAME" -> DependencyManager.Gradle
    // Any other name ending in ".iml" maps to Java; null and unknown names map to Unknown.
    MAVEN_FILE_NAME -> DependencyManager.Maven
    else -> if (fileName?.endsWith(".iml") == true) DependencyManager.Java else DependencyManager.Unknown
}

/**
 * Checks name of the module or module dir
 * For Java we look in "test" source root
 * @return is test module or not
 */
internal suspend fun Module.isModuleTest(): Boolean {
    val moduleName = this.name
    // Case-insensitive substring match, e.g. "AppTests" counts as a test module.
    if (moduleName.lowercase().contains("test")) {
        return true
    }

    val index = ProjectRootManager.getInstance(this.project).fileIndex
    // A module without a guessable directory is treated as not a test module.
    val moduleDir = ProjectUtil.guessModuleDir(this) ?: return false
    // The file index is queried only inside a read action.
    return readActionUndispatched { index.isInTestSourceContent(moduleDir) }
}
