package com.intellij.dependencyAnalysis.jvm

import com.intellij.dependencyAnalysis.core.model.Dependency
import com.intellij.dependencyAnalysis.core.model.ProjectAnalyzer
import com.intellij.dependencyAnalysis.core.model.SpdxConverter
import com.intellij.dependencyAnalysis.core.utils.dependencyCache
import com.intellij.dependencyAnalysis.core.utils.path
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.libraries.Library
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

internal class CollectInformationFromJar<T: Any> (private val project: Project) : Collector<T>() {
    private val javaInternalCache = project.dependencyCache

    /**
     * Returns null when the library has no package-search name or the converter holds no entry for
     * that name and version.
     */
    private suspend fun SpdxConverter.checkInCache(lib: Library, module: Module): Dependency? {
        lib.getPackageSearchName()?.lowercase()?.let { libName ->
            getDependency(libName, lib.getVersion())?.let {
                // Named by its artifact id, as the analysis of the jar names it (the SPDX package
                // name of a JVM dependency is its group:artifact id).
                return toDependency(it, libName, lib.getArtifactId(), null,
                    module.name, lib.getDependencyType(), lib.getClassesPath(module.project.path.toString()), false)
            }
        }
        return null
    }

    override suspend fun decorate(module: Module, dependencies: List<T>): List<Dependency> {
        return collectInformation(module, dependencies)
    }

    private suspend fun collectInformation(
        module: Module,
        dependencies: List<T>
    ): List<Dependency> {
        val moduleDependencies = ConcurrentLinkedQueue<Dependency>()
        val spdxCache = project.getUserData(ProjectAnalyzer.spdxKey)
        coroutineScope {
            // Libraries are processed in parallel, one chunk per number of cores at a time
            dependencies.chunked(ProjectAnalyzer.numberOfCores).forEach { chunk ->
                chunk.map {
                    // Every element is expected to be a Library, and any other type throws a
                    // ClassCastException here.
                    val lib = it as Library
                    launch {
                        if (spdxCache != null) {
                            val dep = spdxCache.checkInCache(lib, module)
                            if (dep != null) {
                                moduleDependencies.add(dep)
                                return@launch
                            }
                        }
                        analyzeDependency(module, lib, moduleDependencies)
                    }
                }.joinAll()
            }
        }
        return moduleDependencies.toList()
    }

    private suspend fun analyzeDependency(module: Module, lib: Library, dependencies: ConcurrentLinkedQueue<Dependency>) {
        // A library without a full name yields no Dependency at all.
        val libName = lib.getFullName() ?: return
        javaInternalCache[libName]?.let { dependency ->
            // Reuse the cached entry for this module, resetting the per-license set
            val dep = dependency.copy(module = module.name,
                               licenses = dependency.licenses.map { it.copy(paths = mutableSetOf()) })
            dependencies.add(dep)
            return
        }
        val info = lib.getPackageInfoFromJar(project)
        val dep = lib.toDependency(info, module)
        // The checksum is set after conversion and before the record is cached and added.
        dep.checkSum = lib.getChecksum()

        // Two coroutines that miss the cache for the same name both analyze the jar, and the later
        // write remains.
        javaInternalCache[libName] = dep
        dependencies.add(dep)
    }
}
