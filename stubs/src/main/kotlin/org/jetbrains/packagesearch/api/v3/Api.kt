// Stand-in for the package-search service's data: one Maven package with its licenses, SCM, authors and description.
package org.jetbrains.packagesearch.api.v3

sealed interface LicenseFile {
  val name: String?
  val url: String?
}

data class PomLicenseFile(override val name: String?, override val url: String?) : LicenseFile

data class ScmLicenseFile(
  override val name: String?, override val url: String?,
  val spdxId: String?, val key: String?, val htmlUrl: String?,
) : LicenseFile

data class Licenses<T : LicenseFile>(val mainLicense: T?, val otherLicenses: List<T>)

data class ApiScm(val url: String?)

/** A developer: [org]/[orgUrl] are the developer's organization, else the project's. */
data class ApiAuthor(val name: String?, val org: String?, val orgUrl: String?)

data class ApiMavenPackage(
  val groupId: String,
  val artifactId: String,
  val description: String?,
  val licenses: Licenses<PomLicenseFile>?,
  val scm: ApiScm?,
  val authors: List<ApiAuthor>,
)
