/*
 * Turns a module's flat dependency list into a tree after the base Collector decoration. decorate
 * runs super.decorate first, then buildDependencyTree picks a Maven or Gradle builder for the
 * module. Maven wins when the module has a Maven project with dependencies; otherwise a Gradle
 * project node routes to GradleDependencyTree. Any failure falls back to the decorated flat list.
 */
package com.intellij.dependencyAnalysis.jvm

import com.intellij.dependencyAnalysis.core.inspection.InspectionConfig
import com.intellij.dependencyAnalysis.core.model.Dependency
import com.intellij.dependencyAnalysis.core.model.ProcessingDependency
import com.intellij.dependencyAnalysis.core.utils.getOnlyDirectDependencies
import com.intellij.openapi.module.Module
import org.jetbrains.idea.maven.project.MavenProject
import org.jetbrains.idea.maven.project.MavenProjectsManager

class DependencyTreeFactory<T>(process: ProcessingDependency<T>) : Collector<T>(process) {

    override suspend fun decorate(module: Module, dependencies: List<T>): List<Dependency> {
        return buildDependencyTree(module, super.decorate(module, dependencies))
    }

    private fun getMavenDependencyTree(
        mavenProject: MavenProject,
        dependencies: List<Dependency>,
        moduleName: String
    ): List<Dependency> {
        // Keyed lowercased, as MavenArtifactNode.getDependency looks it up.
        // associateBy keeps the last dependency for a repeated standardFullName.
        val dependencyCache = dependencies
            .map { it.copy(module = moduleName) }
            .associateBy { it.standardFullName.lowercase() }

        // An empty Maven tree returns the input list, not the copies tagged with moduleName; tree
        // nodes whose lookup gives null are dropped by mapNotNull.
        return if (mavenProject.dependencyTree.size == 0) dependencies
        else mavenProject.dependencyTree.mapNotNull { it.getDependency(dependencyCache) }
    }

    private fun getGradleDependencyTree(module: Module, dependencies: List<Dependency>): List<Dependency> {
        val gradleDependencyTree = GradleDependencyTree(module, dependencies)
        return gradleDependencyTree.makeGradleDependencyTree()
    }

    private fun buildDependencyTree(module: Module, dependencies: List<Dependency>): List<Dependency> {
        try {
            val moduleName = module.name
            val manager = MavenProjectsManager.getInstance(module.project)
            val mavenProject = manager.findProject(module)
            val gradleProject = module.getGradleProjectNode()
            // A module with neither build system returns the list unchanged, bypassing the
            // DEPENDENCY_TREE_STATUS filter below.
            val result = when {
                mavenProject != null && mavenProject.dependencies.isNotEmpty() -> getMavenDependencyTree(
                    mavenProject, dependencies, moduleName
                )
                gradleProject != null -> getGradleDependencyTree(module, dependencies)
                else -> return dependencies
            }

            // With DEPENDENCY_TREE_STATUS off, the built tree is reduced via
            // getOnlyDirectDependencies.
            return if (InspectionConfig.DEPENDENCY_TREE_STATUS) result else result.getOnlyDirectDependencies()
        } catch (_: Throwable) {
            LOG.info("Building tree is failed")
        }
        return dependencies
    }

}
