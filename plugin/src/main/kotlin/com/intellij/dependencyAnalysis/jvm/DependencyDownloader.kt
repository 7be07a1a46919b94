/*
 * Decorates dependencies through the wrapped processor, then tries to fill in undetected licenses
 * from library sources. Module libraries without attached sources are matched by artifact id
 * against dependencies whose licenses are undetected. Each match has its source files searched for
 * a license, with a POM fallback for licenses and homepage. Results are written into the
 * Dependency objects in place.
 */
package com.intellij.dependencyAnalysis.jvm

import com.intellij.dependencyAnalysis.core.model.Dependency
import com.intellij.dependencyAnalysis.core.model.ProcessingDependency
import com.intellij.jarFinder.InternetAttachSourceProvider
import com.intellij.openapi.module.Module
import com.intellij.openapi.roots.OrderRootType
import com.intellij.openapi.roots.libraries.Library
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.themis.areDetected
import java.io.File

class DependencyDownloader<T>(
  process: ProcessingDependency<T>
) : Collector<T>(process) {
  override suspend fun decorate(module: Module, dependencies: List<T>): List<Dependency> {
    return updateDependencyInformation(super.decorate(module, dependencies), module)
  }

  private suspend fun updateDependencyInformation(dependencies: List<Dependency>, module: Module): List<Dependency> {
    // Libraries without attached sources, keyed by artifact id
    val nonTestDependencies = getLibrary(module)
      .filter { it.getFiles(OrderRootType.SOURCES).isEmpty() }
      .associateBy { it.getArtifactId() }
    // Partition keeps the same objects, so the in-place edits below also appear in the returned
    // dependencies.
    val isNotDetectedDependencies = dependencies
      .partition {
        !it.licenses.areDetected() && nonTestDependencies.containsKey(it.name)
      }
      .first
    analyzeMissingSourceJars(isNotDetectedDependencies, nonTestDependencies, module)
    return dependencies
  }

  private fun jarPath(sourceFiles: VirtualFile): String {
    // For a path like /lib/a-sources.jar!/ this yields /lib/a-sources.jar; a path without ! is
    // returned whole.
    return sourceFiles.path.substringBefore("!")
  }

  private suspend fun analyzeMissingSourceJars(
    moduleDependency: List<Dependency>,
    libraries: Map<String?, Library>,
    module: Module
  ): List<Dependency> {

    for (dependency in moduleDependency) {
      // The key exists because the list was filtered with containsKey on this same map.
      val library = libraries[dependency.name]!!
      val sourceFiles= library.searchSourceFiles() ?: continue
      val path = InternetAttachSourceProvider.getLibrarySourceDir().toPath()
      val project = module.project
      val licenses = findLicenseInSourceCode(sourceFiles, path, project)
      dependency.licenses = licenses
      // The POM is consulted only if the source search yields nothing detected, and its license
      // set then replaces the list.
      if (!dependency.licenses.areDetected()) {
        val pomInfo = findInPomFile(sourceFiles, false)
        if (dependency.homepageUrl == "") {
          dependency.homepageUrl = pomInfo.homePageUrlLibrary
        }
        dependency.licenses = pomInfo.licenseSet.toList()
      }
      // The jar is deleted whether or not a license was found.
      FileUtil.delete(File(jarPath(sourceFiles)))
    }
    return moduleDependency
  }
}
