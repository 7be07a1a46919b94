// Stand-in for the host's external-system utilities over the imported project data.
package com.intellij.openapi.externalSystem.util

import com.intellij.openapi.externalSystem.model.DataNode
import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.externalSystem.model.project.ProjectData
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import java.nio.file.Paths

object ExternalSystemApiUtil {
  /**
   * Nodes come only from addProjectNode, kept in the project's user data, while the platform reads
   * them from the project data saved by each import.
   */
  private val NODES = Key.create<MutableList<Pair<ProjectSystemId, DataNode<ProjectData>>>>("external.project.nodes")

  /** Every project node an import (or a test) has added to [project]. */
  @JvmStatic
  fun getProjectNodes(project: Project, systemId: ProjectSystemId): List<DataNode<ProjectData>> = synchronized(project) {
    project.getUserData(NODES).orEmpty().filter { it.first == systemId }.map { it.second }
  }

  @JvmStatic
  fun addProjectNode(project: Project, systemId: ProjectSystemId, node: DataNode<ProjectData>) = synchronized(project) {
    (project.getUserData(NODES) ?: mutableListOf<Pair<ProjectSystemId, DataNode<ProjectData>>>().also { project.putUserData(NODES, it) })
      .add(systemId to node)
  }

  @JvmStatic
  fun findProjectNode(project: Project, systemId: ProjectSystemId, externalProjectPath: String): DataNode<ProjectData>? =
    getProjectNodes(project, systemId).firstOrNull { samePath(it.data.linkedExternalProjectPath, externalProjectPath) }

  @JvmStatic
  fun samePath(a: String, b: String): Boolean = Paths.get(a).toAbsolutePath().normalize() == Paths.get(b).toAbsolutePath().normalize()
}
