/*
 * Defines the export contract and format extension constants, plus Gson writers for project
 * metadata, a license dictionary and license rules. Each writer builds its own Gson without HTML
 * escaping and with pretty printing, then streams JSON to the caller's writer.
 */
@file:JvmName("ExportKt")

package com.intellij.dependencyAnalysis.core.export

import com.google.gson.GsonBuilder
import com.intellij.dependencyAnalysis.core.model.ProjectMetadata
import com.intellij.dependencyAnalysis.core.utils.getFlatUniqueDependencies
import com.intellij.dependencyAnalysis.core.utils.relative
import com.jetbrains.themis.License
import com.jetbrains.themis.LicenseRule
import java.io.Writer

interface Export<T, D> {

  val data: List<T>

  val excludedDependencies: Set<String>

  fun convertData(data: D): List<T>

  fun serializeAsDocument(writer: Writer)

  abstract val typeName: String
}

const val SBOM_JSON = "json"
const val STARDUST = "xml"
const val SBOM_CSV = "csv"
const val SBOM_HTML = "html"
const val SBOM_MARKDOWN = "md"
const val SBOM_LEGACY_JSON = "json"
const val SBOM_SPDX = "qodana.spdx"

/**
 * Sorting by relative path before distinctBy means that when two modules share a name, the one
 * with the smallest path string is kept.
 */
private fun getModulesFromProjectMetadata(metadata: ProjectMetadata) = metadata.modules.map { module ->
  ModuleDataExport(
    name = module.name,
    path = metadata.path.relative(module.path),
  )
}.sortedBy { module ->
  module.path
}.distinctBy { module ->
  module.name
}

fun ProjectMetadata.writeProjectMetadata(writer: Writer) {
  val gson = GsonBuilder()
    .registerTypeAdapter(License::class.java, LicenseExportTypeAdapter())
    .disableHtmlEscaping()
    .setPrettyPrinting()
    .create()

  gson.toJson(this, writer)
}

fun ProjectMetadata.writeLicenseDict(writer: Writer) {
  val gson = GsonBuilder()
    .registerTypeAdapter(License::class.java, LicenseDictTypeAdapter())
    .disableHtmlEscaping()
    .setPrettyPrinting()
    .create()

  // Module licenses come first in the concatenation below, so on a key clash distinctBy keeps the
  // module's license over a library's.
  val modulesLicense = getUniqueModulesLicense()
  val libraryLicense = (modules.flatMap { it.dependencies.getFlatUniqueDependencies() }).flatMap { it.licenses }
  val libraryLicenseDistinct = libraryLicense.distinctBy { it.key }

  // associateBy keeps the sorted order, so the JSON object lists license keys in ascending order.
  val reportLicenseDict = (modulesLicense + libraryLicenseDistinct)
    .distinctBy { it.key }
    .sortedBy { it.key }
    .associateBy { it.key }

  gson.toJson(reportLicenseDict, writer)
}

fun Map<String, LicenseRule>.writeLicenseRules(writer: Writer) {
  val gson = GsonBuilder()
    .disableHtmlEscaping()
    .setPrettyPrinting()
    .create()

  // Each map entry becomes one array element in map iteration order, with allowed and prohibited
  // copied into lists.
  val rules = map {
    ExportLicenseRule(
      key = it.key,
      allowed = it.value.allowed.toList(),
      prohibited = it.value.prohibited.toList(),
    )
  }

  gson.toJson(rules, writer)
}
