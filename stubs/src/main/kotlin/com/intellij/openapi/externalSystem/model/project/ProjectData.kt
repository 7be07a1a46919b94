// Stand-in for the host's external-system project and module data.
package com.intellij.openapi.externalSystem.model.project

class ProjectData(val externalName: String, val linkedExternalProjectPath: String)

class ModuleData(
  val externalName: String,
  val linkedExternalProjectPath: String,
  var group: String? = null,
  var version: String? = null,
  var description: String? = null,
)
