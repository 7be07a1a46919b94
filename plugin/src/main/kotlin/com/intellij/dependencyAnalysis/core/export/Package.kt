package com.intellij.dependencyAnalysis.core.export

import com.intellij.dependencyAnalysis.core.model.Checksum

data class Package(
  val SPDXID: String,

  val name: String,

  // versionInfo: "used to identify the version of the package. The version of the package may be a release number,
  // git tag ID, build ID, or any other useful information that can uniquely identify a particular version of the package to users"
  val versionInfo: String? = null,

  val comment: String? = null,

  val downloadLocation: String,

  // filesAnalyzed: "A Package that contains at least one included file has been fully analyzed."
  val filesAnalyzed: Boolean? = false,

  val homepage: String? = null,

  // licenseConcluded: "This field contains a valid license expression resulting from analysis of the
  // file(s) contained in or metadata associated with the Package, or if further analysis is required,
  // NOASSERTION.
  val licenseConcluded: String? = null,

  // licenseDeclared: "The licensing that the creators of the Package represent has been put on the Package".
  // Licence defined by the publisher / packager
  val licenseDeclared: String? = null,

  val licenseInfoFromFiles: List<String>? = null,

  val licenseComments: String? = null,

  // - "if the developers of that project did not assert an SPDX-compliant `copyrightText` field in the metadata of the package on the repository the data was obtained from, simply put `NOASSERTION` in the field."
  val copyrightText: String? = "NOASSERTION",

  val summary: String? = null,

  val description: String? = null,

  val packageFileName: String? = null,

  val supplier: String? = null,

  val originator: String? = null,

  val checksums: List<Checksum>? = null,

  val packageVerificationCode: PackageVerificationCode? = null,

  val primaryPackagePurpose: PrimaryPackagePurpose? = PrimaryPackagePurpose.LIBRARY,

  val sourceInfo: String? = null,

  val annotations: List<SpdxAnnotation>? = null,

  val attributionTexts: List<String>? = null,

  val releaseDate: String? = null,

  val builtDate: String? = null,

  val validUntilDate: String? = null,

  val externalRefs: List<ExternalRef>? = null,

  @Deprecated(message = "use relationships instead of this field. Indicates that a particular file belongs to a package.")
  val hasFiles: List<String>? = null
) {

  // id is composed of name and version, which doesn't match the SPDX ID format
  val id: String
    get() = "${this.name}${this.versionInfo ?: ""}".lowercase()

  companion object {
    const val SPDX_PACKAGE_PREFIX = "SPDXRef"

    /**
     * Format library name according to SPDX, then concatenate with version.
     */
    fun getSpdxId(packageName: String, packageVersion: String): String =
      "$SPDX_PACKAGE_PREFIX-${packageName.replace("/", "-")}-$packageVersion".replace(" ", "-")
  }
}
