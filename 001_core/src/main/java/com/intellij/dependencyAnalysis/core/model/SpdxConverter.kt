package com.intellij.dependencyAnalysis.core.model

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.intellij.dependencyAnalysis.core.export.Package
import com.intellij.dependencyAnalysis.core.export.PrimaryPackagePurpose
import com.intellij.dependencyAnalysis.core.export.Relationship
import com.intellij.dependencyAnalysis.core.export.RelationshipType
import com.intellij.dependencyAnalysis.core.export.SPDX
import com.intellij.dependencyAnalysis.core.utils.getPath
import com.intellij.dependencyAnalysis.core.utils.noneLicense
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.util.io.toNioPathOrNull
import com.intellij.util.containers.addIfNotNull
import com.jetbrains.themis.Detector
import com.jetbrains.themis.License
import java.nio.file.Path
import kotlin.io.path.exists
import kotlinx.coroutines.runInterruptible
import org.jetbrains.annotations.TestOnly

class SpdxConverter private constructor(
  val spdx: SPDX,
  val project: Project) {
  /**
   * These maps are null when the document lacks the section, so every lookup then yields null.
   * With duplicate keys, associateBy keeps the last package.
   */
  private val packages = spdx.packages?.associateBy { it.id }
  private val packagesBySpdxId = spdx.packages?.associateBy { it.SPDXID }
  private val nonSpdxLicenses = spdx.hasExtractedLicensingInfos?.associateBy { it.licenseId }

  fun getDependency(dName: String, dVersion: String): Package? {
    // The key is the lowercased name followed directly by the version, so "Gson" and "2.10" look
    // up "gson2.10".
    return packages?.get((dName + dVersion).lowercase())
  }

  suspend fun completeProjectMetadata(projectMetadata: ProjectMetadata) {
    // We merge this data to more complete values.
    val packages = packages ?: return
    // A package with a null purpose also counts as a module.
    val spdxModules = packages.values.filter { pkg -> pkg.primaryPackagePurpose != PrimaryPackagePurpose.LIBRARY && pkg.primaryPackagePurpose != PrimaryPackagePurpose.FILE }
    // Without relationships the metadata is left unchanged.
    val relationships = spdx.relationships ?: return
    val relationship = relationships.groupBy { it.spdxElementId }
    val moduleNames = projectMetadata.modules.associateBy { it.name }
    val newModules = mutableListOf<ModuleMetadata>()
    for (it in spdxModules) {
      val spdxModule = moduleNames[it.name]
      if (spdxModule != null) {
        // The module is already known: take its dependencies from SPDX.
        fillDependencies(spdxModule, it, relationship)
      }
      else {
        // No module is found. We add it.
        newModules.addIfNotNull(convertModulePackage(it, relationship))
      }
    }
    // New modules are appended after the existing ones.
    projectMetadata.modules = projectMetadata.modules + newModules
  }

  private suspend fun convertModulePackage(modulePackage: Package, relationship: Map<String, List<Relationship>>): ModuleMetadata? {
    // Only the first relationship from the document element is compared.
    if (relationship["SPDXRef-DOCUMENT"]?.get(0)?.relatedSpdxElement == modulePackage.SPDXID) {
      // The package described by the document itself is not added as a separate module.
      return null
    }
    // CONTAINS relationships are excluded. Targets without a matching package are dropped, and a
    // package with no relationships gets an empty list.
    val dependencies =
      relationship[modulePackage.SPDXID]?.filter { it.relationshipType != RelationshipType.CONTAINS }?.mapNotNull { packagesBySpdxId?.get(it.relatedSpdxElement) } ?: listOf()
    // Fallback order is a module with the package's name, then a module named after the project,
    // then the first module. With no modules at all, the package is skipped.
    val module = ProjectUtil.getModules(project).firstOrNull { it.name == modulePackage.name }
                 ?: ModuleManager.getInstance(project).findModuleByName(project.name)
                 ?: ProjectUtil.getModules(project).getOrNull(0) ?: return null
    val path = module.getPath().toString()
    val name = modulePackage.name
    val licenses = getLicenses(modulePackage)
    return ModuleMetadata(
      module = module,
      path = path,
      name = name,
      licenses = licenses,
      dependencies = dependencies.map {
        toDependency(it, module = name, type = DependencyManager.Unknown, paths = listOf("")) },
      version = modulePackage.versionInfo,
      supplier = getSupplier(modulePackage),
      homepageUrl = modulePackage.homepage ?: "",
      dependencyFiles = listOf(),
      file = null)
  }

  private suspend fun fillDependencies(moduleMetadata: ModuleMetadata, modulePackage: Package, relationship: Map<String, List<Relationship>>) {
    val dependencies =
      relationship[modulePackage.SPDXID]?.filter { it.relationshipType != RelationshipType.CONTAINS }?.mapNotNull { packagesBySpdxId?.get(it.relatedSpdxElement) } ?: listOf()
    val mapDependencies = moduleMetadata.dependencies.associateBy { Package.getSpdxId(it.name, it.version) }
    moduleMetadata.dependencies = dependencies.map {
      // We need to match up with a previously obtained dependency if available.
      mapDependencies[it.SPDXID] ?: toDependency(it, module = moduleMetadata.name, type = DependencyManager.Unknown, paths = listOf(""))
    }
  }

  private suspend fun getLicenses(pkg: Package): List<License> {
    val licenseConcluded = pkg.licenseConcluded
    if (licenseConcluded != null) {
      val licensesId = getLicensesId(licenseConcluded)
      return buildList {
        licensesId.forEach {
          // Ids declared in hasExtractedLicensingInfos are replaced by their extracted text so the
          // detector sees the license body. Any other id is passed to the detector as it stands.
          val extractedText = nonSpdxLicenses?.get(it)?.extractedText ?: it
          addAll(Detector.detectLicenses(extractedText))
        }
      }
    }
    val licenseDeclared = pkg.licenseDeclared
    // licenseConcluded takes precedence. licenseDeclared is used only when no concluded license
    // exists, and noneLicense when neither exists.
    return if (licenseDeclared != null) {
      Detector.detectLicenses(licenseDeclared)
    }
    else {
      noneLicense
    }
  }


  private fun getSupplier(pkg: Package): Supplier {
    return if (pkg.supplier != null) {
      Supplier(vendor = pkg.supplier)
    }
    else {
      Supplier()
    }
  }

  suspend fun toDependency(pkg: Package,
                                   id: String = pkg.name,
                                   name: String? = null,
                                   version: String? = null,
                                   module: String,
                                   type: DependencyManager = DependencyManager.Unknown,
                                   paths: List<String> = listOf(""),
                                   indirect: Boolean = false,
                                   supplier: Supplier? = null,
                                   checkSum: Checksum? = null,
                                   downloadLocation: String? = null,
                                   copyrightText: String? = null,
                                   homepageUrl: String? = null,
                                   licenses: List<License>? = null,
                                   dependencies: List<Dependency>? = null): Dependency {
    val dependencyName = name ?: pkg.name
    // A missing version becomes an empty string.
    val dependencyVersion = version ?: pkg.versionInfo ?: ""
    val supplier = supplier ?: getSupplier(pkg)
    // Only the first checksum is carried over.
    val checkSum = checkSum ?: pkg.checksums?.getOrNull(0)
    val downloadLocation = downloadLocation ?: pkg.downloadLocation
    val copyrightText = copyrightText ?: pkg.copyrightText
    val homepageUrl = homepageUrl ?: pkg.homepage ?: ""
    val licenses = licenses ?: getLicenses(pkg)
    val dependencies = dependencies ?: listOf()
    return Dependency(
      id = id, name = dependencyName, version = dependencyVersion, module = module, type = type, pathList = paths, indirect = indirect,
      supplier = supplier, checksum = checkSum, downloadLocation = downloadLocation, copyrightText = copyrightText,
      homepageUrl = homepageUrl, licenses = licenses, dependencies = dependencies)
  }

  // Splits a parenthesized "A OR B" expression into its license ids.
  private fun getLicensesId(s: String): List<String> {
    return if (s.startsWith("(")) {
      // Strips the first and last characters, then splits on " OR ". For example, "(MIT OR
      // Apache-2.0)" gives ["MIT", "Apache-2.0"]. Input without a leading parenthesis stays one
      // id.
      s.drop(1).dropLast(1).split(" OR ")
    }
    else {
      listOf(s)
    }
  }

  companion object {
    private const val SPDX_FILE_NAME = "qodana.spdx.json"
    private val gson: Gson = GsonBuilder()
      .setPrettyPrinting()
      .create()

    suspend fun buildSpdxConverter(project: Project): SpdxConverter? {
      val spdx = readSpdx(project) ?: return null
      val spdxConverter = SpdxConverter(spdx, project)
      // Only the first converter is cached on the project. Later builds return a fresh converter
      // but leave the stored one in place.
      if (project.getUserData(ProjectAnalyzer.spdxKey) == null) {
        project.putUserData(ProjectAnalyzer.spdxKey, spdxConverter)
      }
      return spdxConverter
    }

    suspend fun readSpdx(project: Project): SPDX? {
      val spdxFile = getSpdxFile(project) ?: return null
      // runInterruptible lets coroutine cancellation interrupt the blocking read.
      val spdxJson = runInterruptible {
        spdxFile.toFile().readText()
      }
      return gson.fromJson(spdxJson, SPDX::class.java)
    }

    suspend fun readSpdx(projectPath: Path): SPDX? {
      // The file must sit directly in projectPath. Otherwise null is returned.
      val spdxFile = projectPath.resolve(SPDX_FILE_NAME).takeIf { it.exists() } ?: return null
      val spdxJson = runInterruptible {
        spdxFile.toFile().readText()
      }
      return gson.fromJson(spdxJson, SPDX::class.java)
    }

    @TestOnly
    fun buildSpdxConverter(project: Project, spdx: SPDX): SpdxConverter {
      val spdxConverter = SpdxConverter(spdx, project)
      if (project.getUserData(ProjectAnalyzer.spdxKey) == null) {
        project.putUserData(ProjectAnalyzer.spdxKey, spdxConverter)
      }
      return spdxConverter
    }

    private fun getRootProject(project: Project): Path? {
      return project.basePath?.toNioPathOrNull()
    }

    private fun getSpdxFile(project: Project): Path? {
      return getRootProject(project)?.resolve(SPDX_FILE_NAME)?.takeIf { it.exists() }
    }

    fun fileIsExist(project: Project): Boolean = getSpdxFile(project) != null
  }
}
