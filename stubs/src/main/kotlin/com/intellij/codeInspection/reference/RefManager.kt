// Stand-in for the host platform's reference graph of an inspection run: the project and its modules by name.
package com.intellij.codeInspection.reference

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project

class RefEntity(val name: String)

class RefManager(project: Project) {
  val refProject = RefEntity(project.name)
  fun getRefModule(module: Module) = RefEntity(module.name)
}
