// Stand-in for the host platform's module roots: order entries, content and test source roots.
package com.intellij.openapi.roots

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.modules
import com.intellij.openapi.roots.libraries.Library
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile

enum class DependencyScope { COMPILE, TEST, RUNTIME, PROVIDED }

class OrderRootType private constructor() {
  companion object {
    @JvmField val CLASSES = OrderRootType()
    @JvmField val SOURCES = OrderRootType()
  }
}

interface OrderEntry

class LibraryOrderEntry(val library: Library?, val scope: DependencyScope) : OrderEntry

/** Filled by the project import. */
class ModuleRootManager {
  val orderEntries: MutableList<OrderEntry> = mutableListOf()
  val contentRoots: MutableList<VirtualFile> = mutableListOf()
  val testSourceRoots: MutableList<VirtualFile> = mutableListOf()

  companion object {
    private val KEY = Key.create<ModuleRootManager>("ModuleRootManager")

    @JvmStatic
    fun getInstance(module: Module): ModuleRootManager = synchronized(module) {
      module.getUserData(KEY) ?: ModuleRootManager().also { module.putUserData(KEY, it) }
    }
  }
}

class ProjectFileIndex(private val project: Project) {
  /**
   * Any file under a listed test source root counts here, excluded folders included; the platform
   * leaves excluded files out.
   */
  fun isInTestSourceContent(file: VirtualFile): Boolean = project.modules
    .flatMap { ModuleRootManager.getInstance(it).testSourceRoots }
    .any { file.path == it.path || file.path.startsWith(it.path.trimEnd('/') + "/") }
}

class ProjectRootManager(project: Project) {
  val fileIndex = ProjectFileIndex(project)

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ProjectRootManager = project.getService(ProjectRootManager::class.java)
  }
}
