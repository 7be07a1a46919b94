// Stand-in for the host platform's modules and module manager.
package com.intellij.openapi.module

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import java.nio.file.Path

/** [moduleNioFile] is the module's file (its .iml); its folder is the module's when no content root is set. */
class Module(val name: String, val project: Project, val moduleNioFile: Path) : UserDataHolderBase() {
  override fun toString() = "Module: '$name'"
}

class ModuleManager {
  /** Filled by the project import. */
  val modules: MutableList<Module> = mutableListOf()

  fun findModuleByName(name: String): Module? = modules.firstOrNull { it.name == name }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ModuleManager = project.getService(ModuleManager::class.java)
  }
}
