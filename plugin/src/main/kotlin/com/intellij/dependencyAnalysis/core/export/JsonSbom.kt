/*
 * Serializes the inherited dependency data as JSON with the inherited Gson instance, writing the
 * list directly to the given writer.
 */
package com.intellij.dependencyAnalysis.core.export

import com.intellij.dependencyAnalysis.core.model.ProjectMetadata
import java.io.Writer

class JsonSbom(projectMetadata: ProjectMetadata, excludedDependencies: Set<String> = emptySet()) : ThirdPartyDependencies(projectMetadata, excludedDependencies) {
  override val typeName: String
    get() = SBOM_JSON

  override fun serializeAsDocument(writer: Writer) {
    gson.toJson(this.data, writer)
  }
}
