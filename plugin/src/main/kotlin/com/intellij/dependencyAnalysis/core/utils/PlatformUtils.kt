/*
 * Extension properties that map IntelliJ modules and projects to file system paths. They also
 * build relative path strings and reach the project's dependency map held by DependencyAnalysis.
 */
package com.intellij.dependencyAnalysis.core.utils

import com.intellij.dependencyAnalysis.core.model.Dependency
import com.intellij.dependencyAnalysis.core.model.DependencyAnalysis
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.ConcurrentHashMap

/**
 * Falls back to the folder containing the module file when no module directory can be guessed.
 */
internal val Module.path: Path?
    get() = ProjectUtil.guessModuleDir(this)?.toNioPath() ?: moduleNioFile.parent

// The module whose path compares smallest, i.e. the one closest to the root.
internal val Project.rootModule: Module?
    get() = ProjectUtil.getModules(this)
        .mapNotNull { module -> module.path?.let { module to it } }
        .minByOrNull { (_, path) -> path }
        ?.first

/**
 * The !! throws a NullPointerException when no project directory can be guessed.
 */
internal val Project.path: Path
    get() = Paths.get(ProjectUtil.guessProjectDir(this)?.path!!)

/**
 * Gives other's path relative to this one, so "/p" and "/p/lib/a.jar" give "./lib/a.jar".
 */
internal fun VirtualFile.relative(other: VirtualFile): String =
    "./${Paths.get(path).relativize(Paths.get(other.path))}"


/**
 * Looked up through DependencyAnalysis.getInstance on every access.
 */
internal val Project.dependencyCache: ConcurrentHashMap<String, Dependency>
    get() = DependencyAnalysis.getInstance(this).mapCacheDependency
