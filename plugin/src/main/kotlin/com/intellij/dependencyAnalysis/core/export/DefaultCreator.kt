package com.intellij.dependencyAnalysis.core.export

import com.intellij.dependencyAnalysis.core.model.ProjectMetadata

/**
 * The list for a report type without its own creator: the JSON list.
 */
fun defaultCreator(projectMetadata: ProjectMetadata, excludedDependencies: Set<String>): ThirdPartyDependencies =
  JsonSbom(projectMetadata, excludedDependencies)
