// Stand-in for the host Gradle plug-in's constants and module-data look-ups.
package org.jetbrains.plugins.gradle.util

import com.intellij.openapi.externalSystem.model.DataNode
import com.intellij.openapi.externalSystem.model.ProjectKeys
import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.externalSystem.model.project.ModuleData
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import java.nio.file.Paths

object GradleConstants {
  @JvmField val SYSTEM_ID = ProjectSystemId("GRADLE")
}

object GradleUtil {
  /** The module node whose linked path is the module's folder, or whose external name is the module's name. */
  @JvmStatic
  fun findGradleModuleData(module: Module): DataNode<ModuleData>? {
    val dir = (ProjectUtil.guessModuleDir(module)?.path ?: module.moduleNioFile.parent).toString()
    val nodes = ExternalSystemApiUtil.getProjectNodes(module.project, GradleConstants.SYSTEM_ID).flatMap { project ->
      generateSequence(project.children.toList()) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
    }.filter { it.key == ProjectKeys.MODULE }
    @Suppress("UNCHECKED_CAST")
    return (nodes.firstOrNull { ExternalSystemApiUtil.samePath((it.data as ModuleData).linkedExternalProjectPath, dir) }
            ?: nodes.firstOrNull { (it.data as ModuleData).externalName == module.name }) as DataNode<ModuleData>?
  }

  /** build.gradle or build.gradle.kts in the folder of the module's Gradle data. */
  @JvmStatic
  fun getGradleBuildScriptSource(module: Module): VirtualFile? {
    val dir = findGradleModuleData(module)?.data?.linkedExternalProjectPath ?: return null
    return listOf("build.gradle", "build.gradle.kts").firstNotNullOfOrNull {
      VirtualFileManager.getInstance().findFileByNioPath(Paths.get(dir, it))
    }
  }
}
