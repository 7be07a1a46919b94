package com.intellij.dependencyAnalysis.core.export

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.intellij.dependencyAnalysis.core.model.Algorithm
import com.intellij.dependencyAnalysis.core.model.Checksum
import com.intellij.dependencyAnalysis.core.model.Dependency
import com.intellij.dependencyAnalysis.core.model.ModuleMetadata
import com.intellij.dependencyAnalysis.core.model.ProjectMetadata
import com.intellij.dependencyAnalysis.core.model.SpdxConverter
import com.intellij.dependencyAnalysis.core.utils.calculateSha256
import com.intellij.dependencyAnalysis.core.utils.getFlatDependencies
import com.intellij.dependencyAnalysis.core.utils.getFlatUniqueDependencies
import com.jetbrains.themis.License
import com.jetbrains.themis.areDetected
import com.jetbrains.themis.licenseFileNamePattern
import java.io.Writer
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.UUID

/**
 * Properties are initialized in declaration order, so extractedLicensingInfo exists before any
 * getSpdxName call made while building packages or files.
 */
class SpdxExporter(
  val projectMetadata: ProjectMetadata,
  val spdxConverter: SpdxConverter? = null,
  excludedDependencies: Set<String> = setOf(),
) : ThirdPartyDependencies(projectMetadata, excludedDependencies) {
  private val spdxProjectName = projectMetadata.name.adaptToSpdxId()
  private val gson: Gson = GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create()
  /**
   * Used only by getDeclaredLicenses, where an entry for a dependency identifier replaces that
   * dependency's own licenses.
   */
  private val overridedDependencies = projectMetadata.getOverridedDependenciesNames()
  private val extractedLicensingInfo = getNonSpdxLicenses()
  private val uriName = "https://${projectMetadata.name}"
  /**
   * The SPDX ids of the excluded dependencies: their packages, files and relationships are not written.
   */
  private val excludedIds = projectMetadata.modules.flatMap { it.dependencies.getFlatUniqueDependencies() }
    .filter { isExcluded(it.name) }.mapTo(HashSet()) { Package.getSpdxId(it.name, it.version) }

  /**
   * Cached entries come first in the map, and project-derived entries with the same key replace
   * them. The project-derived entries are added in key order.
   */
  private fun getNonSpdxLicenses(): Map<String, ExtractedLicensingInfo> {
    val cachedNonSpdxLicenses = spdxConverter?.spdx?.hasExtractedLicensingInfos ?: emptyList()

    val dependencyLicenses = projectMetadata.modules.asSequence().flatMap { it.dependencies.getFlatUniqueDependencies() }.flatMap { it.licenses }
    val otherLicenses = projectMetadata.projectLicenses + projectMetadata.modules.flatMap { it.licenses }

    val pmNonSpdxLicenses = (dependencyLicenses + otherLicenses)
      .filter { !it.isSpdx() && it.key != "NONE" }
      .distinctBy { it.key }
      .sortedBy { it.key }
      .associateTo(LinkedHashMap()) {
        it.key to ExtractedLicensingInfo("LicenseRef-${it.key}", it.text ?: it.name.orEmpty())
      }

    // Cached entries are keyed by their licenseId with the prefix removed, so they can collide
    // with, and be overridden by, the project's license keys.
    return cachedNonSpdxLicenses.associateBy { it.licenseId.getLicenseKey() } + pmNonSpdxLicenses
  }

  /**
   * Takes everything after the first hyphen, e.g. "LicenseRef-My-Lic" gives "My-Lic".
   */
  private fun String.getLicenseKey(): String = substringAfter("-")

  private fun License.isSpdx() = spdxUrl != null

  /**
   * The concluded license uses all licenses, while the declared license honours overrides and
   * licenseInfoFromFiles uses only licenses found on disk. Java dependencies are named by id
   * instead of name.
   */
  private fun Dependency.toPackage(): Package {
    val licenseConcluded = getLicenseNames(licenses)
    val licenseDeclared = getDeclaredLicenses(this)
    val licenseInfoFromFiles = getLicenseNamesDetectedLocally(licenses)
    val fileAnalyzed = !licenseInfoFromFiles.contains("NOASSERTION")

    return Package(
      SPDXID = Package.getSpdxId(name, version),
      name = if (type.isJava()) id else name,
      versionInfo = originalVersion,
      downloadLocation = downloadLocation ?: "NOASSERTION",
      filesAnalyzed = fileAnalyzed,
      packageFileName = getPackageFileName(this),
      checksums = checkSum?.let { listOf(it) },
      supplier = supplier.name,
      licenseConcluded = licenseConcluded,
      licenseDeclared = licenseDeclared,
      licenseInfoFromFiles = licenseInfoFromFiles,
      copyrightText = copyrightText ?: "NOASSERTION",
      homepage = homepageUrl.ifBlank { null },
    )
  }

  private fun ProjectMetadata.toPackage(): Package {
    val licenseConcluded = getLicenseNames(projectLicenses)
    val licenseDeclared = getDeclaredLicenses(projectLicenses)
    val licenseInfoFromFiles = getLicenseNamesDetectedLocally(projectLicenses)
    val fileAnalyzed = !licenseInfoFromFiles.contains("NOASSERTION")

    return Package(
      SPDXID = spdxProjectName,
      name = name,
      downloadLocation = downloadLocation ?: "NOASSERTION",
      filesAnalyzed = fileAnalyzed,
      licenseConcluded = licenseConcluded,
      licenseDeclared = licenseDeclared,
      licenseInfoFromFiles = licenseInfoFromFiles,
      checksums = checkSum?.let { listOf(it) },
      supplier = supplier.name,
      primaryPackagePurpose = PrimaryPackagePurpose.SOURCE
    )
  }

  /**
   * The id must match the module keys used in getFilesMap and getRelationships, which adapt the
   * module name the same way.
   */
  private fun ModuleMetadata.toPackage(): Package {
    val licenseConcluded = getLicenseNames(licenses)
    val licenseDeclared = getDeclaredLicenses(licenses)
    val licenseInfoFromFiles = getLicenseNamesDetectedLocally(licenses)
    val fileAnalyzed = !licenseInfoFromFiles.contains("NOASSERTION")

    return Package(
      SPDXID = name.adaptToSpdxId(),
      name = name,
      versionInfo = version,
      downloadLocation = downloadLocation ?: "NOASSERTION",
      filesAnalyzed = fileAnalyzed,
      licenseConcluded = licenseConcluded,
      licenseDeclared = licenseDeclared,
      licenseInfoFromFiles = licenseInfoFromFiles,
      checksums = checkSum?.let { listOf(it) },
      primaryPackagePurpose = PrimaryPackagePurpose.SOURCE,
      homepage = homepageUrl,
      supplier = supplier.name
    )
  }

  /**
   * For example, ["MIT", "Apache-2.0"] gives "(MIT OR Apache-2.0)", and nothing detected locally
   * gives "NOASSERTION".
   */
  private fun getDeclaredLicenses(licenses: List<License>): String = getLicenseNamesDetectedLocally(licenses).joinToStringLicenses()

  private fun getDeclaredLicenses(dependency: Dependency): String {
    val validLicenses = overridedDependencies[dependency.identifier] ?: dependency.licenses
    return getLicenseNamesDetectedLocally(validLicenses).joinToStringLicenses()
  }

  private fun getLicenseNames(licenses: List<License>): String =
    if (licenses.areDetected()) licenses.joinToStringLicenses { it.getSpdxName()!! }
    else "NOASSERTION"

  /**
   * A license counts as found on disk only when it has a path and is flagged as detected.
   */
  private fun License.isDetectedLocally() = path != null && isDetected

  private fun License.getSpdxName(): String? = if (isSpdx()) key else extractedLicensingInfo[key]?.licenseId

  private fun getLicenseNamesDetectedLocally(licenses: List<License>): List<String> {
    val licenseNames = licenses
      .filter { it.isDetectedLocally() }
      .mapNotNull { it.getSpdxName() }
    return licenseNames.ifEmpty {
      listOf("NOASSERTION")
    }
  }

  private fun getPackageFileName(dependency: Dependency): String {
    // For example, "/libs/foo-1.0.jar" gives "foo-1.0.jar"; a dependency with no paths falls back
    // to its name.
    return dependency.paths.getOrNull(0)?.substringAfterLast("/") ?: dependency.name
  }

  /**
   * Hashes the project name followed by every dependency license key, sorted and joined with ", ".
   * Identical inputs therefore always yield the same namespace.
   */
  private fun generateDocumentNamespace(): String {
    val combinedString = projectMetadata.name + projectMetadata.modules
      .flatMap { it.dependencies.getFlatUniqueDependencies() }
      .flatMap { it.licenses }
      .sortedBy { it.key }
      .joinToString { it.key }

    val hash = MessageDigest.getInstance("SHA-1").let {
      val digest = it.digest(combinedString.toByteArray())
      val byteBuffer = ByteBuffer.wrap(digest)
      // Only the first 16 of the 20 SHA-1 bytes are read into the two longs.
      UUID(byteBuffer.long, byteBuffer.long).toString()
    }

    return "$uriName-$hash"
  }

  /**
   * filesMap must come first because both relationships and the final file list are derived from
   * it.
   */
  private fun getSpdxDocument(): SPDX {
    val filesMap = getFilesMap()
    val hasExtractedLicensingInfos = extractedLicensingInfo.values.toList()
    val packages = getPackages()
    val relationships = getRelationships(filesMap)
    val files = processFiles(filesMap)

    return createSpdxDocument(files, packages, relationships, hasExtractedLicensingInfos)
  }

  private fun processFiles(fileRelationship: Map<String, List<File>>): List<File> {
    val files = fileRelationship.values.asSequence().flatten().distinctBy { it.SPDXID }
    val cachedFiles = spdxConverter?.spdx?.files?.toSet()

    return cachedFiles?.let {
      val filesNotInList = cachedFiles - files
      files.toMutableList().apply {
        addAll(filesNotInList)
      }
    } ?: files.toList()
  }

  private fun createSpdxDocument(
    files: List<File>,
    packages: List<Package>,
    relationships: List<Relationship>,
    hasExtractedLicensingInfos: List<ExtractedLicensingInfo>,
  ): SPDX {
    // Reusing the cached namespace and creation info keeps a rewritten document's identity stable.
    val documentNamespace = spdxConverter?.spdx?.documentNamespace ?: generateDocumentNamespace()
    val creationInfo = spdxConverter?.spdx?.creationInfo ?: CreationInfo()

    // copy keeps every other field of the cached document, including its name.
    return spdxConverter?.spdx?.copy(
      documentNamespace = documentNamespace,
      creationInfo = creationInfo,
      packages = packages,
      files = files,
      relationships = relationships,
      hasExtractedLicensingInfos = hasExtractedLicensingInfos
    ) ?: SPDX(
      name = spdxProjectName,
      documentNamespace = documentNamespace,
      creationInfo = creationInfo,
      packages = packages,
      files = files,
      relationships = relationships,
      hasExtractedLicensingInfos = hasExtractedLicensingInfos
    )
  }

  private fun getFilesMap(): Map<String, List<File>> {
    val projectLicense = mapOf(spdxProjectName to projectMetadata.projectLicenses.toFiles())
    val moduleLicenses = projectMetadata.modules.associate { it.name.adaptToSpdxId() to it.licenses.toFiles() }
    // Only Java dependencies pass their package checksum as a fallback. On duplicate ids, the
    // later dependency's files win in associate.
    val dependencyLicenses = projectMetadata.modules.flatMap { it.dependencies.getFlatUniqueDependencies() }
      .associate { Package.getSpdxId(it.name, it.version) to if (it.type.isJava()) it.licenses.toFiles(it.name, it.version, it.checkSum) else it.licenses.toFiles(it.name, it.version) }

    val cachedFilesMap = spdxConverter?.spdx?.files?.associateBy { it.SPDXID } ?: emptyMap()
    val cachedRelationship = spdxConverter?.spdx?.relationships?.groupBy { it.spdxElementId } ?: emptyMap()

    val allFiles = mutableMapOf<String, List<File>>().apply {
      cachedRelationship.forEach { (packageId, relationshipList) ->
        val files = relationshipList.mapNotNull { cachedFilesMap[it.relatedSpdxElement] }
        // A cached package whose relationships point at no cached file gets no entry, so its fresh
        // files are used instead.
        if (files.isNotEmpty()) {
          putIfAbsent(packageId, files)
        }
      }
      (projectLicense + moduleLicenses + dependencyLicenses).forEach { (packageId, files) ->
        putIfAbsent(packageId, files)
      }
    }

    // Filtering after merging also removes cached entries for excluded packages.
    return allFiles
      .filterKeys { it !in excludedIds }
  }

  private fun List<License>.toFiles(
    dependencyName: String? = null,
    dependencyVersion: String? = null,
    packageChecksum: Checksum? = null,
  ): List<File> {
    val licenses = filter { it.isDetectedLocally() }
    if (licenses.isEmpty()) return emptyList()

    return licenses.mapNotNull { license ->
      val path = license.path ?: return@mapNotNull null
      val detectedFileName = path.getFileName()
      val shortPath = path.getShortPath()
      val detectedFileType = getFileType(shortPath)

      val spdxName = license.getSpdxName() ?: return@mapNotNull null

      val spdxId =
        if (dependencyName != null && dependencyVersion != null)
          "$dependencyName-$dependencyVersion-$spdxName".adaptToSpdxId()
        else
          "$detectedFileName-$spdxName".adaptToSpdxId()

      // The file's own SHA-256 is preferred. When it cannot be computed, the package checksum is
      // used, and without either the checksum list is empty.
      val checksum = path.calculateSha256()?.let { Checksum(algorithm = Algorithm.SHA256, checksumValue = it) }
        ?: packageChecksum

      File(
        SPDXID = spdxId,
        fileName = shortPath,
        checksums = checksum?.let { listOf(it) } ?: emptyList(),
        fileTypes = listOf(detectedFileType),
        licenseConcluded = spdxName,
        licenseInfoInFiles = listOf(spdxName),
        comment = license.text
      )
    }
  }

  // Keeps only the last two path segments, or the jar and its parent directory for paths inside a jar
  private fun String.getShortPath(): String {
    // For example, "/a/b/LICENSE.txt" gives "./b/LICENSE.txt", and "/home/lib/foo.jar!/LICENSE"
    // gives "./lib/foo.jar!".
    val parts = split("/")
    // A string without any "/" is returned unchanged.
    if (parts.size < 2) return this
    if (contains(".jar")) {
      val index = parts.indexOfFirst { it.contains(".jar") }
      return "./${parts[index - 1]}/${parts[index]}"
    }
    return "./${parts[parts.size - 2]}/${parts.last()}"
  }

  /**
   * Receives the short path, so any path through a jar is ARCHIVE even when the inner file is a
   * license text.
   */
  private fun getFileType(path: String): FileType = if (path.contains(".jar")) FileType.ARCHIVE else if (licenseFileNamePattern.matches(
    path.getFileName())) FileType.TEXT else FileType.OTHER

  /**
   * For a jar path, the result is the text between the first "/" and the last ".jar", e.g.
   * "/home/lib/foo.jar!/LICENSE" gives "home/lib/foo". adaptToSpdxId later turns the slashes into
   * hyphens.
   */
  private fun String.getFileName() = if (contains(".jar")) {
    substringBeforeLast(".jar").substringAfter("/")
  } else {
    val substringAfterLast = substringAfterLast("/")
    if (substringAfterLast.isNotEmpty()) {
      substringAfterLast
    } else {
      // For a trailing slash, the last directory is used, e.g. "a/b/" gives "b".
      substringBeforeLast("/").substringAfterLast("/")
    }
  }

  /**
   * Cached packages are inserted first, so a new package is added only when its id is absent.
   * Dependencies shared by several modules are reduced to one per identifier.
   */
  private fun getPackages(): List<Package> {
    val projectPackage = listOf(projectMetadata.toPackage())
    val modulePackages = projectMetadata.modules.map { it.toPackage() }
    val dependencyPackages = projectMetadata.modules
      .flatMap { it.dependencies.getFlatUniqueDependencies() }
      .distinctBy { it.identifier }
      .map { it.toPackage() }

    val cachedPackages = spdxConverter?.spdx?.packages?.associateBy { it.id } ?: emptyMap()

    return mutableMapOf<String, Package>().apply {
      putAll(cachedPackages)
      val newPackages = projectPackage + modulePackages + dependencyPackages
      newPackages.forEach { pkg ->
        putIfAbsent(pkg.id, pkg)
      }
    }.values.toList()
      .filter { it.SPDXID !in excludedIds }
  }

  /**
   * Combines the document DESCRIBES the project, the project CONTAINS each module, module and
   * dependency DEPENDS_ON links, and the package CONTAINS file links. Cached relationships win by
   * id.
   */
  private fun getRelationships(fileRelationship: Map<String, List<File>>): List<Relationship> {
    val mainRelationship = listOf(Relationship("SPDXRef-DOCUMENT", RelationshipType.DESCRIBES, spdxProjectName, null))
    val modulesRelationship = projectMetadata.modules.map { Relationship(spdxProjectName, RelationshipType.CONTAINS, it.name.adaptToSpdxId(), comment = "Module of the project") }
    val relationDependenciesModule = projectMetadata.modules.flatMap { it.dependencies.getRelationships(spdxModuleName = it.name.adaptToSpdxId()) }
    val fileRelation = fileRelationship.entries.flatMap { (pkg, files) ->
      files.map { Relationship(pkg, RelationshipType.CONTAINS, it.SPDXID, "License mention") }
    }

    val cachedRelationship = spdxConverter?.spdx?.relationships?.associateBy { it.id } ?: emptyMap()

    return mutableMapOf<String, Relationship>().apply {
      putAll(cachedRelationship)
      val newRelationship = mainRelationship + modulesRelationship + relationDependenciesModule + fileRelation
      newRelationship.forEach { putIfAbsent(it.id, it) }
    }.values.toList()
      .filter { it.spdxElementId !in excludedIds && it.relatedSpdxElement !in excludedIds }
  }

  private fun List<Dependency>.getRelationships(spdxModuleName: String): List<Relationship> {
    // Only the module's top-level dependencies are linked directly from the module.
    val directDependencies = map { Relationship(spdxModuleName, RelationshipType.DEPENDS_ON, Package.getSpdxId(it.name, it.version), null) }

    // Every level of the tree is walked, so each dependency is linked to its own children.
    val transitiveDependencies = getFlatDependencies().flatMap { parent ->
      parent.dependencies.map { child ->
        Relationship(Package.getSpdxId(parent.name, parent.version), RelationshipType.DEPENDS_ON, Package.getSpdxId(child.name, child.version), null)
      }
    }

    return directDependencies + transitiveDependencies
  }

  /**
   * The whole document is rebuilt on every call.
   */
  override fun serializeAsDocument(writer: Writer) {
    gson.toJson(getSpdxDocument(), writer)
  }

  override val typeName: String
    get() = "qodana.spdx"

  companion object {
    const val OR_SEPARATOR = " OR "

    /**
     * Parentheses are added only for two or more items, and an empty list yields an empty string.
     */
    fun <T> List<T>.joinToStringLicenses(transform: ((T) -> CharSequence)? = null): String {
      val joinedString = joinToString(separator = OR_SEPARATOR, transform = transform)
      return if (size > 1) "($joinedString)" else joinedString
    }
  }
}

fun String.adaptToSpdxId(): String {
  val replaced = replace(Regex("[^a-zA-Z0-9.-]"), "-").trim('-')
  return "SPDXRef-$replaced"
}
