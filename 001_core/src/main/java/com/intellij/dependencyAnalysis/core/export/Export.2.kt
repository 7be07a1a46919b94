package com.intellij.dependencyAnalysis.core.export

import com.google.gson.GsonBuilder
import com.intellij.dependencyAnalysis.core.model.ProjectMetadata
import com.intellij.dependencyAnalysis.core.utils.getFlatUniqueDependencies
import com.intellij.dependencyAnalysis.core.utils.relative
import com.jetbrains.themis.License
import com.jetbrains.themis.LicenseRule

const val SBOM_JSON = "json"
const val STARDUST = "xml"
const val SBOM_CSV = "csv"
const val SBOM_HTML = "html"
const val SBOM_MARKDOWN = "md"
const val SBOM_LEGACY_JSON = "json"
const val SBOM_SPDX = "qodana.spdx"

/**
 * Sorting by path before distinctBy means that, of modules sharing a name, the one with the
 * smallest relative path is kept.
 */
private fun getModulesFromProjectMetadata(metadata: ProjectMetadata) = metadata.modules
    .map { ModuleDataExport(name = it.name, path = metadata.path.relative(it.path)) }
    .sortedBy { it.path }
    .distinctBy { it.name }


fun ProjectMetadata.exportNew(): String {
    val gsonInstance = GsonBuilder()
        .registerTypeAdapter(License::class.java, LicenseExportTypeAdapter())
        .disableHtmlEscaping()
        .setPrettyPrinting()
        .create()

    return gsonInstance.toJson(this)
}

fun ProjectMetadata.exportLicenseDict(): String {
    val gsonInstance = GsonBuilder()
        .registerTypeAdapter(License::class.java, LicenseDictTypeAdapter())
        .disableHtmlEscaping()
        .setPrettyPrinting()
        .create()

    val moduleLicenses = uniqueModulesLicense
    val dependencyLicenses = modules.flatMap { it.dependencies.getFlatUniqueDependencies() }
        .flatMap { it.licenses }
        .distinctBy { it.key }

    // Module licenses come first, so on a key clash they win over dependency licenses; associateBy
    // keeps the sorted order, so JSON keys come out alphabetically.
    val allLicenses = (moduleLicenses + dependencyLicenses)
        .distinctBy { it.key }
        .sortedBy { it.key }
        .associateBy { it.key }

    return gsonInstance.toJson(allLicenses)
}

fun Map<String, LicenseRule>.export(): String {
    val gsonInstance = GsonBuilder()
        .disableHtmlEscaping()
        .setPrettyPrinting()
        .create()

    val listOfRules = entries.map {
        ExportLicenseRule(it.key, it.value.allowed.toList(), it.value.prohibited.toList())
    }

    return gsonInstance.toJson(listOfRules)
}
