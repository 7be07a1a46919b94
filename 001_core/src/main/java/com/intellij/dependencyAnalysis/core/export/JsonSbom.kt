package com.intellij.dependencyAnalysis.core.export

import com.intellij.dependencyAnalysis.core.model.ProjectMetadata

internal class JsonSbom(
    projectMetadata: ProjectMetadata,
    excludedDependencies: Set<String> = emptySet()
) : ThirdPartyDependencies(projectMetadata, excludedDependencies) {

    override fun getTypeName(): String = "json"

    /**
     * Uses the shared gson, so output is pretty-printed and never HTML-escaped.
     */
    override fun createDocument(): String {
        return gson.toJson(data)
    }
}
