package com.intellij.dependencyAnalysis.core.model

import com.google.gson.GsonBuilder
import com.intellij.dependencyAnalysis.core.export.ExtractedLicensingInfo
import com.intellij.dependencyAnalysis.core.export.Package
import com.intellij.dependencyAnalysis.core.export.PrimaryPackagePurpose
import com.intellij.dependencyAnalysis.core.export.Relationship
import com.intellij.dependencyAnalysis.core.export.RelationshipType
import com.intellij.dependencyAnalysis.core.export.SPDX
import com.intellij.dependencyAnalysis.core.model.DependencyManager.Unknown
import com.intellij.dependencyAnalysis.core.utils.path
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

/**
 * Class parsing SPDX.
 */
class SpdxConverter private constructor(val spdx: SPDX, val project: Project) {
  companion object {
    private val gson = GsonBuilder().setPrettyPrinting().create()
    private const val SPDX_FILE_NAME = "qodana.spdx.json"

    suspend fun buildSpdxConverter(project: Project): SpdxConverter? {
      val spdx = readSpdx(project) ?: return null
      return SpdxConverter(spdx, project).apply {
        if (project.getUserData(ProjectAnalyzer.spdxKey) == null) {
          project.putUserData(ProjectAnalyzer.spdxKey, this)
        }
      }
    }

    /**
     * Reads the qodana.spdx.json file in the root directory of the project and returns the [SPDX].
     */
    suspend fun readSpdx(project: Project): SPDX? {
      val spdxFile = getSpdxFile(project) ?: return null

      // runInterruptible moves the blocking read off the coroutine so that cancellation interrupts
      // the reading thread.
      val spdxJson = runInterruptible {
        spdxFile.toFile().readText()
      }
      return gson.fromJson(spdxJson, SPDX::class.java)
    }

    /**
     * Works like the project overload, but resolves the file name against the given directory
     * instead of the project base path.
     */
    suspend fun readSpdx(projectPath: Path): SPDX? {
      val spdxFile = projectPath.resolve(SPDX_FILE_NAME)
      if (!spdxFile.exists()) {
        return null
      }
      val spdxJson = runInterruptible {
        spdxFile.toFile().readText()
      }
      return gson.fromJson(spdxJson, SPDX::class.java)
    }

    @TestOnly
    fun buildSpdxConverter(project: Project, spdx: SPDX): SpdxConverter {
      return SpdxConverter(spdx, project).apply {
        if (project.getUserData(ProjectAnalyzer.spdxKey) == null) {
          project.putUserData(ProjectAnalyzer.spdxKey, this)
        }
      }
    }

    private fun getRootProject(project: Project): Path? {
      val basePath = project.basePath
      // A null base path, or a string that cannot become a Path, yields null, and callers treat
      // that like a missing file.
      return basePath?.toNioPathOrNull()
    }

    private fun getSpdxFile(project: Project): Path? {
      val rootProject = getRootProject(project) ?: return null
      val spdxFile = rootProject.resolve(SPDX_FILE_NAME)
      return if (spdxFile.exists()) {
        spdxFile
      }
      else {
        null
      }
    }

    fun fileIsExist(project: Project): Boolean = getSpdxFile(project) != null
  }

  /**
   * With associateBy, the last package wins when two share an id. getDependency relies on ids
   * having the form of a lowercased name followed directly by the version.
   */
  private val packages: Map<String, Package>? = spdx.packages?.associateBy { it.id }
  private val packagesBySpdxId: Map<String, Package>? = spdx.packages?.associateBy { it.SPDXID }
  private val nonSpdxLicenses: Map<String, ExtractedLicensingInfo>? = spdx.hasExtractedLicensingInfos?.associateBy { it.licenseId }

  /**
   * There is no separator: "Gson" and "2.10" look up "gson2.10".
   */
  fun getDependency(dName: String, dVersion: String) = packages?.get("$dName$dVersion".lowercase())

  /**
   * Adds information about modules to [ProjectMetadata].
   */
  suspend fun completeProjectMetadata(projectMetadata: ProjectMetadata) {
    // If the document has no packages, or (below) no relationships, the metadata is left
    // unchanged.
    val packages = this.packages ?: return

    // Any package whose purpose is neither LIBRARY nor FILE counts as a module, including one with
    // no purpose set.
    val spdxModules = packages.values.filter {
      it.primaryPackagePurpose != PrimaryPackagePurpose.LIBRARY
      && it.primaryPackagePurpose != PrimaryPackagePurpose.FILE
    }
    val relationship = spdx.relationships?.groupBy { it.spdxElementId } ?: return

    val moduleNames = projectMetadata.modules.associateBy { it.name }
    val newModules = mutableListOf<ModuleMetadata>()
    // A name match only refreshes that module's dependencies. An unmatched package goes through
    // convertModulePackage, which may return null and is then skipped.
    spdxModules.forEach { moduleSpdx -> // match SPDX modules against the already known modules
      moduleNames[moduleSpdx.name]?.let { spdxModule ->
        fillDependencies(spdxModule, moduleSpdx, relationship)
      } ?: newModules.addIfNotNull(convertModulePackage(moduleSpdx, relationship))
    }
    // New modules are appended after the loop, so they are never matched against each other by
    // name.
    projectMetadata.modules += newModules
  }

  private suspend fun convertModulePackage(modulePackage: Package, relationship: Map<String, List<Relationship>>): ModuleMetadata? {
    val documentRelatedSpdxElement = relationship["SPDXRef-DOCUMENT"]?.get(0)?.relatedSpdxElement
    if (documentRelatedSpdxElement == modulePackage.SPDXID) { // project, not module
      return null
    }
    val spdxDependencies = relationship[modulePackage.SPDXID]
                             ?.filter {
                               it.relationshipType != RelationshipType.CONTAINS
                             }?.mapNotNull {
                               packagesBySpdxId?.get(it.relatedSpdxElement)
                             } ?: emptyList()
    // A package named after a project module uses that module. Otherwise it uses the module named
    // like the project, then the first module; with no module or module path it returns null.
    val module = ProjectUtil.getModules(project).firstOrNull { it.name == modulePackage.name }
                 ?: ModuleManager.getInstance(project).findModuleByName(project.name)
                 ?: ProjectUtil.getModules(project).getOrNull(0) ?: return null
    val modulePath = module.path ?: return null
    val moduleName = modulePackage.name
    return ModuleMetadata(module = module,
                          name = moduleName,
                          path = modulePath.toString(),
                          licenses = getLicenses(modulePackage),
                          dependencies = spdxDependencies.map { d ->
                            toDependency(d, module = moduleName, type = Unknown, paths = listOf(""))
                          },
                          version = modulePackage.versionInfo,
                          supplier = modulePackage.getSupplier(),
                          homepageUrl = modulePackage.homepage ?: "",
                          declaredDependency = emptyList(),
                          buildFile = null)
  }

  private suspend fun fillDependencies(moduleMetadata: ModuleMetadata,
                                       modulePackage: Package,
                                       relationship: Map<String, List<Relationship>>) {
    val spdxDependencies = relationship[modulePackage.SPDXID]
                             ?.filter {
                               it.relationshipType != RelationshipType.CONTAINS
                             }?.mapNotNull {
                               packagesBySpdxId?.get(it.relatedSpdxElement)
                             } ?: emptyList()
    val mapDependencies = moduleMetadata.dependencies.associateBy { Package.getSpdxId(it.name, it.version) }
    moduleMetadata.dependencies = spdxDependencies.map { pkg: Package ->
      mapDependencies[pkg.SPDXID] ?: toDependency(pkg,
                                                  module = moduleMetadata.name,
                                                  type = Unknown,
                                                  paths = listOf(""))
    }
  }

  /**
   * Detects the licenses of [Package].
   */
  private suspend fun getLicenses(pkg: Package): List<License> {
    // licenseConcluded is preferred. Without it, the declared text goes straight to Detector, and
    // with neither the result is noneLicense.
    val licenseExpression = pkg.licenseConcluded
                            ?: return pkg.licenseDeclared?.let { Detector.detectLicenses(it) } ?: noneLicense
    return getLicensesId(licenseExpression).flatMap { id ->
      val extractedText = nonSpdxLicenses?.get(id)?.extractedText ?: id
      Detector.detectLicenses(extractedText)
    }
  }

  private fun Package.getSupplier() = if (supplier != null) Supplier(defaultValue = supplier) else Supplier()

  /**
   * Each argument left null falls back to the matching package field. Checksum takes the first
   * listed, and license detection runs only when no licenses are passed.
   */
  suspend fun toDependency(pkg: Package,
                           id: String = pkg.name,
                           name: String? = null,
                           version: String? = null,
                           module: String,
                           type: DependencyManager = Unknown,
                           paths: List<String> = listOf(""),
                           indirect: Boolean = false,
                           supplier: Supplier? = null,
                           checkSum: Checksum? = null,
                           downloadLocation: String? = null,
                           copyrightText: String? = null,
                           homepageUrl: String? = null,
                           licenses: List<License>? = null,
                           dependencies: List<Dependency>? = null): Dependency {
    return Dependency(
      id = id,
      name = name ?: pkg.name,
      originalVersion = version ?: pkg.versionInfo.orEmpty(),
      module = module,
      type = type,
      paths = paths,
      indirect = indirect,
      supplier = supplier ?: pkg.getSupplier(),
      checkSum = checkSum ?: pkg.checksums?.getOrNull(0),
      downloadLocation = downloadLocation ?: pkg.downloadLocation,
      copyrightText = copyrightText ?: pkg.copyrightText,
      homepageUrl = homepageUrl ?: pkg.homepage.orEmpty(),
      licenses = licenses ?: getLicenses(pkg),
      dependencies = dependencies ?: emptyList()
    )
  }

  private fun getLicensesId(licenseExpression: String): List<String> {
    // Only an expression wrapped in parentheses is split: "(MIT OR Apache-2.0)" gives ["MIT",
    // "Apache-2.0"]. "MIT OR Apache-2.0" stays one id, and AND is never split.
    return if (licenseExpression.startsWith("(")) {
      licenseExpression.drop(1).dropLast(1).split(" OR ")
    }
    else {
      listOf(licenseExpression)
    }
  }
}
