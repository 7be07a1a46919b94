/*
 * Two helpers resolve JVM build data. The Maven helper walks an artifact tree depth-first, looks
 * up each node in a cache keyed by its lowercased Maven id, and attaches resolved children to the
 * cached Dependency. The Gradle helper finds a module's project data node by trying up to three
 * lookups in order.
 */
package com.intellij.dependencyAnalysis.jvm

import com.intellij.dependencyAnalysis.core.model.Dependency
import com.intellij.dependencyAnalysis.core.utils.path
import com.intellij.openapi.externalSystem.model.DataNode
import com.intellij.openapi.externalSystem.model.ProjectKeys
import com.intellij.openapi.externalSystem.model.project.ProjectData
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil
import com.intellij.openapi.module.Module
import org.jetbrains.idea.maven.model.MavenArtifactNode
import org.jetbrains.plugins.gradle.util.GradleConstants
import org.jetbrains.plugins.gradle.util.GradleUtil

internal fun MavenArtifactNode.getDependency(mapCacheDependency: Map<String, Dependency>): Dependency? {
    val id = this.artifact.mavenId.toString().lowercase()
    val dependency = mapCacheDependency[id]
    // Children are resolved before this node's cache hit is checked, so the whole subtree is
    // walked even when this node is not cached.
    val children = this.dependencies.map { it.getDependency(mapCacheDependency) }
    dependency?.let {
        // The cached child list is replaced only if it is empty or shorter than the raw child
        // count, nulls included. For example, a cached list of 2 with 3 children, 1 uncached,
        // becomes the 2 resolved children.
        if (it.dependencies.isEmpty() || it.dependencies.size < children.size) {
            it.dependencies = children.filterNotNull()
        }
    }
    return dependency
}

internal fun Module.getGradleProjectNode(): DataNode<ProjectData>? {
    val project = this.project
    var projectNode: DataNode<ProjectData>?
    val modulePath = this@getGradleProjectNode.path ?: return null

    // The lookup first uses the project's path, then the module's own path. As a last resort it
    // takes the PROJECT node from the module's Gradle module data.
    projectNode = ExternalSystemApiUtil.findProjectNode(project, GradleConstants.SYSTEM_ID, project.path.toString())
    if (projectNode == null) {
        projectNode = ExternalSystemApiUtil.findProjectNode(project, GradleConstants.SYSTEM_ID, modulePath.toString())
        if (projectNode == null) {
            val projectNode1 = GradleUtil.findGradleModuleData(this@getGradleProjectNode)
            projectNode = projectNode1?.getDataNode(ProjectKeys.PROJECT)
        }
    }
    return projectNode
}
