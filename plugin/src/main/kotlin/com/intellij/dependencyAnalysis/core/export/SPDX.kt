package com.intellij.dependencyAnalysis.core.export

/**
 * A Software Package Data Exchange (SPDX) document is a document in some
 * digital media format which contains Package, licensing and copyright
 * data, and other related information for a piece of software.
 */
data class SPDX(
  val SPDXID: String = ID,
  val name: String,
  val spdxVersion: String = VERSION,
  val dataLicense: String = LICENSE,
  val documentNamespace: String,
  val comment: String? = null,
  val creationInfo: CreationInfo,
  val packages: List<Package>? = null,
  val files: List<File>? = null,
  val snippets: List<Snippet>? = null,
  val relationships: List<Relationship>? = null,
  val annotations: List<SpdxAnnotation>? = null,
  val revieweds: List<Reviewed>? = null,
  val externalDocumentRef: List<ExternalDocumentRef>? = null,
  val hasExtractedLicensingInfos: List<ExtractedLicensingInfo>? = null,
  @Suppress("DeprecatedCallableAddReplaceWith")
  @Deprecated(
    message = "Use relationships instead of this field. This field has been deprecated as it is a duplicate of using the SPDXRef-DOCUMENT DESCRIBES relationship.")
  val documentDescribes: List<String>? = null
) {

  companion object {
    const val NOASSERTION = "NOASSERTION"
    const val ID = "SPDXRef-DOCUMENT"
    const val LICENSE = "CC0-1.0"
    const val VERSION = "SPDX-2.3"
    const val SPDX_NAME = "SPDX_SBOM"
  }
}
