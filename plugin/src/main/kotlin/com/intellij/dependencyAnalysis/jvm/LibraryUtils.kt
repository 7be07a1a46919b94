/*
 * Works out identity data for IntelliJ project libraries (Maven coordinates, artifact id, version,
 * jar checksum) and the licenses, supplier and home page behind them, then turns them into
 * Dependency objects. License lookup tries several sources in turn: license-named files in the
 * classes root and its subfolders, then a pom.xml under META-INF, then the source root's folder
 * and file headers. If all of these fail, it falls back to the none license. Detection results are
 * stored in the shared CacheWrapper.mapCacheLicense, keyed by the analysed text, name or URL, and
 * every reader copies them with a fresh paths set. Package Search data can then fill in supplier,
 * homepage and licenses that the local lookup left undetected.
 */
package com.intellij.dependencyAnalysis.jvm

import com.intellij.dependencyAnalysis.core.model.Algorithm
import com.intellij.dependencyAnalysis.core.model.CacheWrapper
import com.intellij.dependencyAnalysis.core.model.Checksum
import com.intellij.dependencyAnalysis.core.model.Dependency
import com.intellij.dependencyAnalysis.core.model.DependencyManager
import com.intellij.dependencyAnalysis.core.model.Supplier
import com.intellij.dependencyAnalysis.core.utils.calculateSha256
import com.intellij.dependencyAnalysis.core.utils.getNoneLicense
import com.intellij.dependencyAnalysis.core.utils.isNone
import com.intellij.dependencyAnalysis.core.utils.noneLicense
import com.intellij.dependencyAnalysis.core.utils.path
import com.intellij.dependencyAnalysis.core.utils.relative
import com.intellij.jarFinder.InternetAttachSourceProvider
import com.intellij.openapi.application.readActionUndispatched
import com.intellij.openapi.module.Module
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.DependencyScope
import com.intellij.openapi.roots.LibraryOrderEntry
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.roots.OrderEntry
import com.intellij.openapi.roots.OrderRootType
import com.intellij.openapi.roots.libraries.Library
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.io.NioFiles
import com.intellij.openapi.vfs.JarFileSystem
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileUtil
import com.intellij.openapi.vfs.findPsiFile
import com.intellij.openapi.vfs.readText
import com.intellij.psi.PsiFile
import com.intellij.psi.javadoc.PsiDocComment
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.io.HttpRequests
import com.intellij.workspaceModel.ide.impl.legacyBridge.library.LibraryBridgeImpl
import com.jetbrains.themis.Detector
import com.jetbrains.themis.License
import com.jetbrains.themis.areDetected
import com.jetbrains.themis.detectLicensesFromUrl
import java.io.File
import java.nio.file.Path
import java.nio.file.Paths
import java.util.LinkedHashSet
import org.apache.maven.model.Developer
import org.apache.maven.model.Model
import org.apache.maven.model.io.xpp3.MavenXpp3Reader
import org.jetbrains.idea.maven.utils.library.RepositoryLibraryProperties
import org.jetbrains.packagesearch.api.v3.ApiMavenPackage
import org.jetbrains.packagesearch.api.v3.LicenseFile
import org.jetbrains.packagesearch.api.v3.Licenses
import org.jetbrains.packagesearch.api.v3.PomLicenseFile
import org.jetbrains.packagesearch.api.v3.ScmLicenseFile

private const val META_INF_FOLDER_NAME = "META-INF"
private const val POM_XML_FILE_NAME = "pom.xml"

private const val SEPARATOR_OF_HEADER_PACKAGE = "package "
private const val SEPARATOR_OF_HEADER_IMPORT = "import "
private const val SEPARATOR_START = "/*"
private const val SEPARATOR_END = "*/"
/**
 * Number of non-directory files in a row that may give no license result before
 * findLicenseInSourceCode gives up; the count restarts whenever a directory is expanded.
 */
private const val DETECTION_THRESHOLD = 5
/**
 * Used with matches(), so the whole file name must fit, case-insensitively: LICENSE.txt and
 * licence match, MIT-LICENSE does not.
 */
private val licensePattern = Regex("(LICENSE.*|LICENCE.*)?", RegexOption.IGNORE_CASE)

/**
 * Builds a new LicenseSet holding every element of the list, so list results can be returned where
 * a LicenseSet is expected.
 */
private fun List<License>.toLicenseSet(): LicenseSet {
    val result = LicenseSet()
    result.addAll(this)
    return result
}

/**
 * Lowercased coordinates, used for the artifact id and version; for example "com.Foo:Bar:1.0"
 * becomes "com.foo:bar:1.0". getFullNameOriginal keeps the casing for Package Search names.
 */
public fun Library.getFullName(): String? {
    val fullNameOriginal = this.getFullNameOriginal()
    return fullNameOriginal?.lowercase()
}

// Uses the Maven coordinates when the library is a repository library, otherwise falls back to its name.
private fun Library.getFullNameOriginal(): String? {
    // The casts throw when the library is not a bridge library or has no repository properties,
    // and runCatching then falls back to the name-derived identifier.
    val mavenLibId = runCatching { ((this as LibraryBridgeImpl).properties as RepositoryLibraryProperties).mavenId }.getOrElse { this.getSimpleIdentifier() }
    // A mavenId that prints as the literal text "null" is treated the same as a missing id.
    return if (mavenLibId?.equals("null") == true || mavenLibId == null) {
        null
    } else {
        mavenLibId
    }
}

/**
 * Only whether the cast chain throws matters; the mavenId value itself is discarded. Otherwise the
 * check is case-sensitive, so only a name containing "Gradle" counts as Gradle and everything else
 * is Java.
 */
public fun Library.getDependencyType(): DependencyManager {
    return runCatching {
        ((this as LibraryBridgeImpl).properties as RepositoryLibraryProperties).mavenId
        DependencyManager.Maven
    }.getOrElse {
        if (name?.contains("Gradle") == true) DependencyManager.Gradle else DependencyManager.Java
    }
}

/**
 * Drops any prefix up to the first space; without a space the whole name is kept. With four or
 * more colon parts only the first two and the last remain, so "Gradle: org.foo:bar:jdk8:1.2" gives
 * "org.foo:bar:1.2".
 */
public fun Library.getSimpleIdentifier(): String? {
    return this.name?.let {
        val name = it.substringAfter(" ")
        val splitString = name.split(":")
        if(splitString.size >= 4){
            "${splitString[0]}:${splitString[1]}:${splitString.last()}"
        } else {
            name
        }
    }
}

/**
 * Second coordinate: "org.foo:bar:1.2" gives "bar". A name without a colon is returned whole.
 */
public fun Library.getArtifactId(): String? {
    val fullName = getFullName() ?: return null
    return fullName.substringAfter(":").substringBefore(":")
}

public fun Library.getArtifactIdOriginal(): String? {
    val fullName = getFullNameOriginal() ?: return null
    return fullName.substringAfter(":").substringBefore(":")
}

/**
 * Group and artifact without the version, in original casing: "org.Foo:bar:1.2" gives
 * "org.Foo:bar".
 */
public fun Library.getPackageSearchName(): String? {
    val fullName = getFullNameOriginal()
    return fullName?.substringBeforeLast(":")
}

/**
 * Text after the last colon. A name without a colon yields the whole name, and a library with no
 * name yields an empty string.
 */
public fun Library.getVersion(): String {
    return getFullName()?.substringAfterLast(':') ?: ""
}

public fun Library.getOriginalVersion(): String {
    return getFullNameOriginal()?.substringAfterLast(':') ?: ""
}

/**
 * Runs calculateChecksum inside a read action because it reads library roots and virtual file
 * state.
 */
public suspend fun Library.getChecksum(): Checksum? = readActionUndispatched {
    this.calculateChecksum()
}

/**
 * Prefers CLASSES roots and falls back to SOURCES roots. It picks the root whose name contains the
 * lowercased artifact id, or the presentable name, and otherwise the first root.
 */
public fun Library.calculateChecksum(): Checksum? {
    val allClassesFile = getFiles(OrderRootType.CLASSES)
        .ifEmpty { getFiles(OrderRootType.SOURCES) }

    if (allClassesFile.isEmpty()) {
        return null
    }
    val rootFile = allClassesFile.find { file ->
        file.name.contains(getArtifactId() ?: presentableName)
    } ?: allClassesFile.first()

    // Only a valid root named *.jar is hashed; a directory root or a non-jar root gives null.
    val jarFile = rootFile.takeIf { file -> file.isValid && file.name.endsWith(".jar") } ?: return null
    // Cuts the jar filesystem path at the last '!', so "/libs/bar-1.2.jar!/" becomes
    // "/libs/bar-1.2.jar", the file that calculateSha256 reads.
    val jarPath = jarFile.path.substringBeforeLast("!")

    val checksum = jarPath.calculateSha256() ?: return null
    return Checksum(Algorithm.SHA256, checksum)
}


public suspend fun Library.getPackageInfoFromJar(project: Project): InfoLibrary? {
    val allClassesFile = getFiles(OrderRootType.CLASSES)

    if (allClassesFile.isEmpty()) {
        return null
    }
    val rootFile = allClassesFile.find { file ->
        file.name.contains(getArtifactId() ?: presentableName)
    } ?: allClassesFile.first()

    // License files in the classes tree come first. The pom is always read for supplier and
    // homepage, but its license search is skipped once the classes tree already detected
    // something.
    var licenseSet = getLicenseFromClassesPath(rootFile)
    val infoFromPom = findInPomFile(rootFile, licenseSet.areDetected())

    licenseSet = if(infoFromPom.licenseSet.areDetected()){
        if(!licenseSet.areDetected()){
            infoFromPom.licenseSet.toList()
        } else {
            (licenseSet + infoFromPom.licenseSet.toList()).distinctBy { it.key }
        }
    } else licenseSet

    if(!licenseSet.areDetected()){
        // Source-root results replace the list only when they detect something; otherwise the
        // undetected list stays so its texts can still decide the choice below.
        val licenseFromSource = getLicenseFromSourcePath(Paths.get(rootFile.path), project)
        if(licenseFromSource.areDetected()){
            licenseSet = licenseFromSource
        }
    }

    val resultLicense = if(licenseSet.areDetected()){
        licenseSet.toLicenseSet()
    } else {
        // With nothing detected, the pom set is preferred only if it carries some license text and
        // the current list carries none; otherwise the current list is used.
        if(infoFromPom.licenseSet.any { it.text != null }){
            if(licenseSet.all { it.text == null }){
                infoFromPom.licenseSet
            } else {
               licenseSet.toLicenseSet()
            }
        } else {
            licenseSet.toLicenseSet()
        }
    }.run {
        // An empty choice becomes the none license, so the result is never empty.
        if(this.isEmpty()) getNoneLicense().toLicenseSet() else this
    }

    return InfoLibrary(resultLicense, infoFromPom.homePageUrlLibrary, infoFromPom.supplier)
}

private fun findAllChildren(folder: VirtualFile, regex: Regex): List<VirtualFile>? {
  // Only direct, non-directory children whose full name matches; null when the folder reports no
  // children.
  return folder.children?.filter { regex.matches(it.name) && !it.isDirectory }
}

private suspend fun findLicenseInVirtualFolderByRegex(
  folder: VirtualFile,
  regex: Regex,
): List<License>? {
  // Callers pass any tree node, so a plain file yields null. A folder without matching files
  // yields an empty list, not null.
  if (!folder.isDirectory) {
    return null
  }
  val children = findAllChildren(folder, regex)
  children ?: return null

  val destination = ArrayList<License>()

  children.forEach {
    val text = VirtualFileUtil.readText(it)
    val path = it.path
    if (text == null) {
      // An unreadable file still adds the none license, so its presence is recorded.
      destination.addAll(noneLicense)
    } else {
      // The cache is keyed by the whole text, so identical license texts in different files share
      // one detection; the copy therefore sets the path of the current file.
      val licenses = CacheWrapper.mapCacheLicense.getOrPut(text) { Detector.detectLicenses(text, path) }
      if (path != null) {
        destination.addAll(licenses.map { license -> license.copy(path = path, paths = mutableSetOf()) })
      } else {
        destination.addAll(licenses.map { license -> license.copy(paths = mutableSetOf()) })
      }
    }
  }
  return destination.toLicenseSet().toList()
}


/**
 * Find licenses in a dependency's output, first in the root folder and then in its subfolders.
 * Returns the first found list that contains a detected license; otherwise all found licenses with text.
 */
private suspend fun getLicenseFromClassesPath(rootFile: VirtualFile): List<License> {
  val licenseSet = mutableSetOf<License>()



  // The root folder itself is checked first and returned at once if any license in it is detected.
  with(findLicenseInVirtualFolderByRegex(rootFile, licensePattern)) {
    val licenseList = this
    licenseList?.let {
      if (licenseList.any { it.isDetected }) return licenseList
      licenseSet.addAll(licenseList)
    }
  }

  // Depth-first walk of every subfolder, using the list as a stack; the first folder with a
  // detected license ends the search.
  val childListToProcess =
    rootFile.children
      .filter { it.isDirectory }
      .toMutableList()
  while (childListToProcess.isNotEmpty()) {
    val child = childListToProcess.removeLast()
    with(findLicenseInVirtualFolderByRegex(child, licensePattern)) {
      val licenseList = this
      licenseList?.let {
        if (licenseList.any { it.isDetected }) return licenseList
        licenseSet.addAll(licenseList)
      }
    }
    childListToProcess.addAll(child.children.filter { it.isDirectory })
  }

  // Licenses without text, such as none entries from unreadable files, are dropped; if none remain
  // the none license is returned.
  return licenseSet.filter { it.text != null }.ifEmpty { noneLicense }
}

fun extractComments(xmlContent: String): List<String> {
  // Non-greedy with DOT_MATCHES_ALL, so multi-line comments are captured one by one: "<!-- a
  // --><x/><!-- b -->" gives ["a", "b"].
  val commentPattern = "<!--(.*?)-->".toRegex(RegexOption.DOT_MATCHES_ALL)
  return commentPattern.findAll(xmlContent).map { it.groupValues[1].trim() }.toList()
}

// Looks for a library's licenses, supplier and home page in a pom.xml below the META-INF folder.
suspend fun findInPomFile(rootFile: VirtualFile, licensesAreDetected: Boolean): InfoLibrary {
    var homePageUrlLibrary: String = ""
    var supplier: Supplier = Supplier()
    val licenseSet = LicenseSet()
  
    // Only a META-INF folder directly under the given root is searched.
    val metaInfFolder = readActionUndispatched { rootFile.findChild("META-INF") }
  
    if (metaInfFolder?.isDirectory == true) {
        // Depth-first over the whole META-INF tree. Every pom.xml found overwrites supplier and
        // homepage, so the last one processed wins, while licenses add up across poms.
        val childListToProcess = metaInfFolder.children.toMutableList()
  
        while (childListToProcess.isNotEmpty()) {
            val child = childListToProcess.removeAt(childListToProcess.lastIndex)
  
            if (child.isDirectory) {
                childListToProcess.addAll(child.children)
            } else if (child.name == "pom.xml") {
                // Parsed with strict set to false, inside a read action; a parse failure
                // propagates to the caller.
                val pomXmlModel = readActionUndispatched { MavenXpp3Reader().read(child.inputStream, false) }
                supplier = pomXmlModel.toSupplier()
                // License parsing is skipped when the caller already has detected licenses, but
                // supplier and homepage are still taken from the pom.
                if (!licensesAreDetected) {
                    pomXmlModel.licenses?.forEach { l -> // licence in pom.xml

                        val licenseName = l?.name?.let { name ->
                            CacheWrapper.mapCacheLicense.getOrPut(name) {
                                Detector.detectLicenses(name, null)
                            }.map {
                                it.copy(
                                    paths = LinkedHashSet()
                                )
                            }

                        } ?: getNoneLicense()

                        // When the name detects a GPL-* license without any exception key, the URL
                        // is checked as well. Its non-GPL results, such as an exception, are added
                        // to the name's results, and its GPL results are dropped as duplicates.
                        val licenseFromNameAndUrl = if (licenseName.areDetected() &&
                            licenseName.any { it.key.startsWith("GPL-") } && licenseName.all {
                                !it.key.lowercase().contains("exception")
                            }) {
                            // double check for possibility GPL-*-exception
                            val licenseFromUrl = l?.url?.let { url ->
                                CacheWrapper.mapCacheLicense.getOrPut(url) {
                                    // getLicenseFromUrl first treats the URL string as license
                                    // text and only then falls back to URL-based detection; the
                                    // result is cached under the URL.
                                    getLicenseFromUrl(url, null)
                                }.map { it.copy(paths = LinkedHashSet()) }
                            } ?: getNoneLicense()
                            licenseFromUrl.takeIf { it.areDetected() }?.let { license ->
                                licenseName + license.filterNot { it.key.startsWith("GPL-") }
                            } ?: licenseName
                        } else {
                            licenseName
                        }

                        // Fallback chain: name (plus the URL extras) if detected, then the URL,
                        // then the pom comments field. The last option is the raw name results,
                        // provided none of them is the none license; otherwise nothing is added
                        // for this entry.
                        val licenses = licenseFromNameAndUrl.takeIf { it.areDetected() }
                            ?: (l?.url?.let { url ->
                                CacheWrapper.mapCacheLicense.getOrPut(url) {
                                    getLicenseFromUrl(url, null)
                                }.map { it.copy(paths = LinkedHashSet()) }
                            } ?: getNoneLicense()).takeIf { it.areDetected() }
                            ?: (l?.comments?.let { comment ->
                                CacheWrapper.mapCacheLicense.getOrPut(comment) {
                                    Detector.detectLicenses(comment, null)
                                }.map { it.copy(paths = LinkedHashSet()) }
                            } ?: getNoneLicense()).takeIf { it.areDetected() }
                            ?: licenseName.takeIf { names -> names.all { !it.isNone() } }
                        if (licenses != null) {
                            licenseSet.addAll(licenses)
                        }

                    }

                    // Checks the set built so far across all poms. Only if nothing is detected yet
                    // are the XML comments of this pom scanned, and the first comment that yields
                    // a detected license is added.
                    if (!licenseSet.areDetected()) {

                        val xmlContent = child.readText()
                        val matchedStrings = extractComments(xmlContent) // license info from comments in the xml file

                        val license = matchedStrings.map { match ->
                            CacheWrapper.mapCacheLicense.getOrPut(match) {
                                Detector.detectLicenses(match, null)
                            }.map { it.copy(paths = LinkedHashSet()) }
                        }.firstOrNull { it.areDetected() }?.takeIf { it.areDetected() }
                        if (license != null) {
                            licenseSet.addAll(license)
                        }

                    }
                }

                // Homepage is the pom url, or empty; it is set even when license parsing was
                // skipped.
                homePageUrlLibrary = pomXmlModel.url ?: ""
            }
        }
    }
    // Callers always receive a non-empty set, with the none license when nothing was found.
    if (licenseSet.isEmpty()) licenseSet.addAll(getNoneLicense())
    return InfoLibrary(licenseSet, homePageUrlLibrary, supplier)
}


suspend fun Library.getLicenseFromSourcePath(projectPath: Path, project: Project): List<License> {
  // Only the first SOURCES root is used, and the folder scan runs on that root's parent.
  val sourceRoots = getFiles(OrderRootType.SOURCES)
  if (sourceRoots.isEmpty()) {
    return getNoneLicense()
  } else {
    var licenses = getNoneLicense()
    val path = sourceRoots.first().path
    val file = Paths.get(path)
    val sourceFolderPath = file.parent
    // When the parent folder is the given path itself, relativize yields an empty string and the
    // folder scan is skipped.
    if (projectPath.relativize(sourceFolderPath).toString() != "") {
      // sources folder is not the project root itself
      licenses = CacheWrapper.detectLicensesFromFolder(sourceFolderPath, projectPath, licensePattern)
    }
    if (!licenses.areDetected()) {
      // no license file found in the sources folder, look for a license in the source files
      licenses = findLicenseInSourceCode(sourceRoots.first(), projectPath, project)
    }

    if (licenses.areDetected()) {
      return licenses
    }

    // Last resort is a pom.xml under the source root's META-INF; its result is never empty because
    // findInPomFile fills in the none license.
    return findInPomFile(sourceRoots.first(), licensesAreDetected = false).licenseSet.toList()
  }
}

suspend fun getLicenseFromUrl(licenseItem: String, path: String?): List<License> {
  // The string is first treated as license text, so a name spelled out in the URL can already
  // match; only if nothing is detected is Detector.detectLicensesFromUrl used.
  val detected = Detector.detectLicenses(licenseItem, path)
  if (detected.areDetected()) {
    return detected
  }

  return Detector.detectLicensesFromUrl(licenseItem, path)
}

fun Library.searchSourceFiles(): VirtualFile? {
  // Only the first CLASSES root is used. The artifact id keeps its original casing, while the
  // version comes from the lowercased full name.
  val files = getFiles(OrderRootType.CLASSES)
  if (files.isEmpty()) {
    return null
  }
  val classesJar = files[0]
  val artifactId = this.getArtifactIdOriginal() ?: return null
  val version = this.getVersion()

  // Searchers are tried in order, and an exception from one counts as no result, so the next one
  // is asked.
  @Suppress("UnstableApiUsage")
  val artifactUrl = listOf(MavenCentral(), SonatypeSource()).firstNotNullOfOrNull { searcher ->
    runCatching {
      searcher.findJar(EmptyProgressIndicator(), artifactId, version, classesJar)
    }.getOrNull()
  } ?: return null

  try {
    val libSourceDir = InternetAttachSourceProvider.getLibrarySourceDir()
    val sourceFile = File(libSourceDir, classesJar.nameWithoutExtension + "-sources.jar")
    // Downloads into a temp file in the library source dir and renames it to "<jar
    // name>-sources.jar". An existing file of that name is used as it is, and any failure returns
    // null.
    val tmpDownload = FileUtil.createTempFile(libSourceDir, "download.", ".tmp", false, false)
    HttpRequests.request(artifactUrl).saveToFile(tmpDownload, EmptyProgressIndicator())
    if (sourceFile.exists() || tmpDownload.renameTo(sourceFile)) {
      val srcFile = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(sourceFile) ?: return null
      // Returns the root inside the sources jar rather than the jar file itself.
      return JarFileSystem.getInstance().getJarRootForLocalFile(srcFile)
    }
  } catch (ignore: Throwable) {
  }
  return null
}

suspend fun findLicenseInSourceCode(rootFile: VirtualFile, projectPath: Path, project: Project): List<License> {
  // Depth-first, with the list as a stack, so the most recently added entries are examined first.
  val childListToProcess = rootFile.children.toMutableList()
  var detectionFileCount = 0

  while (childListToProcess.isNotEmpty()) {
    val childrenFile = childListToProcess.removeAt(childListToProcess.lastIndex)
    if (!childrenFile.isDirectory) {
      val license = checkSourceFileContainsLicense(childrenFile, projectPath, project)
      // A non-null result from checkSourceFileContainsLicense is always a detected list, so the
      // first such file ends the search.
      if (license != null) {
        if (license.areDetected()) {
          return license
        }
      } else {
        // Counts files in a row without a result. For example, five header-less files popped one
        // after another end the search with the none license, even if folders remain queued.
        detectionFileCount++

        // give up after 5 files in a row without license information
        if (detectionFileCount < DETECTION_THRESHOLD) {
          continue
        }

        return getNoneLicense()
      }

      continue
    } else {
      childListToProcess.addAll(childrenFile.children)
      // Expanding a directory restarts the count, so each folder gets a fresh allowance.
      detectionFileCount = 0
    }
  }

  return getNoneLicense()
}


private suspend fun checkSourceFileContainsLicense(
  folder: VirtualFile,
  projectPath: Path,
  project: Project
): List<License>? {
  // Files without a PSI file give null, just like files with no detected license.
  val psiFile: PsiFile = readActionUndispatched { folder.findPsiFile(project) } ?: return null
  val folderRelativePath: String = projectPath.toString().relative(folder.path)
  val fileName: String = folder.name

  return when {
    // Java and Kotlin sources are judged by their header comment. The extension is checked first,
    // so a file such as LICENSE.kt is treated as source.
    fileName.endsWith(".java") || fileName.endsWith(".kt") -> {
      getLicenseFromHeader(psiFile, folder.path).takeIf { licenses: List<License> ->
        licenses.areDetected()
      }
    }

    // License-named files are judged by their whole text, through the cache keyed by that text.
    licensePattern.matches(fileName) -> {
      val fileContent: String? = folder.readText()
      val licenses: List<License> = if (fileContent == null) {
        getNoneLicense()
      }
      else {
        val absolutePath: String = folder.path
        // Detection results are shared across files with identical license text
        val unknownLicense: List<License> =
          CacheWrapper.mapCacheLicense.getOrPut(fileContent) { Detector.detectLicenses(fileContent, absolutePath) }
        unknownLicense.map { license: License ->
          license.copy(path = absolutePath, paths = mutableSetOf())
        }
      }

      // Undetected results become null, so the caller counts the file towards its give-up
      // threshold.
      licenses.takeIf { list: List<License> ->
        list.areDetected()
      }
    }

    else -> null
  }
}

private suspend fun getLicenseFromHeader(psiFile: PsiFile, path: String? = null): List<License> {
  val licenseItem: String =
    getHeader(psiFile) ?: return getNoneLicense()
  // The cache is keyed by header text, so files with the same header share one detection; the
  // copies get this file's path and a fresh paths set.
  val unknownLicense: List<License> =
    CacheWrapper.mapCacheLicense.getOrPut(licenseItem) { Detector.detectLicenses(licenseItem, path) }

  return if (path != null) {
    unknownLicense.map { license: License -> license.copy(path = path, paths = mutableSetOf()) }
  }
  else {
    unknownLicense.map { license: License -> license.copy(paths = mutableSetOf()) }
  }
}

// Uses the first doc comment of the file, or else the header extracted from the whole file text
private suspend fun getHeader(psiFile: PsiFile): String = readActionUndispatched {
  // getChildOfType looks only at direct children of the file, so doc comments attached to classes
  // or methods are not used; without a file-level one, the header is cut from the whole text.
  when (val docComment = PsiTreeUtil.getChildOfType(psiFile, PsiDocComment::class.java)) {
    null -> getHeader(psiFile.text)
    else -> docComment.text
  }
}

/**
 * Same as the PSI variant, but starts from raw file text and uses the text-based header rule.
 */
suspend fun getLicenseFromHeader(fileText: String, path: String? = null): List<License> {
  val header = getHeader(fileText)
  val licenses = CacheWrapper.mapCacheLicense.getOrPut(header) { Detector.detectLicenses(header, path) }
  // cached licenses are shared, so every caller gets fresh copies
  return if (path != null) {
    licenses.map { it.copy(path = path, paths = mutableSetOf()) }
  }
  else {
    licenses.map { it.copy(paths = mutableSetOf()) }
  }
}

private fun getHeader(fileText: String): String {
  var header = fileText.substringBefore("*/").substringAfter("/*")
  if (header != "" && header != fileText) {
    return header
  }
  val separators = arrayOf("package ", "import ")
  // Otherwise everything before "package ", then before "import ", is used. A file starting with
  // "package " gives an empty prefix, so the next separator is tried, and finally the whole text.
  for (separator in separators) {
    header = fileText.substringBefore(separator)
    if (header != "" && header != fileText) {
      return header
    }
  }
  return fileText
}

fun Path.createDirectories(): Path = NioFiles.createDirectories(this)

fun getLibrary(module: Module): List<Library> {
  val moduleLibraries = mutableListOf<Library>()

  // Keeps non-test library entries in order-entry order and skips entries whose library does not
  // resolve.
  ModuleRootManager.getInstance(module).orderEntries.forEach { entry: OrderEntry ->
    if (entry is LibraryOrderEntry
        && entry.scope != DependencyScope.TEST
        && entry.library != null) {
      moduleLibraries.add(entry.library!!)
    }
  }

  return moduleLibraries
}

/**
 * return path to jar type or relative to root if root is indicated
 */
fun Library.getClassesPath(projectPath: String? = null): List<String> {
  return try {
    // Path of the first CLASSES root without the trailing "!/", relative to projectPath when one
    // is given. Any failure, such as having no roots, gives a list with one empty string.
    val path = this.getFiles(OrderRootType.CLASSES).first().path.removeSuffix("!/")
    listOf(projectPath?.let { it.relative(path) } ?: path)
  }
  catch (t: Throwable) {
    listOf("")
  }
}

internal suspend
fun getLicensesFromPackageSearch(dependency: Dependency, data: ApiMavenPackage?): List<License> {
  // Licenses detected locally always win. Package Search licenses are used only when they detect
  // something; otherwise the original list is kept.
  if (areDetected(dependency.licenses)) return dependency.licenses
  val detected = data?.licenses?.toLicenses()
  return if (detected != null && areDetected(detected)) detected
  else dependency.licenses
}

internal fun getSupplierFromPackageSearch(
  dependency: Dependency,
  data: ApiMavenPackage?,
): Supplier {
  // Package Search replaces the supplier only when the local one has the name NOASSERTION.
  if (dependency.supplier.name != "NOASSERTION") return dependency.supplier
  // Author names and organizations are each joined with ", "; an empty list, or missing data,
  // gives null for that field.
  val authors = data?.authors?.mapNotNull { it.name }
    ?.takeIf { it.isNotEmpty() }
    ?.joinToString()
  val organizations = data?.authors?.mapNotNull { it.org }
    ?.takeIf { it.isNotEmpty() }
    ?.joinToString()
  val description = data?.description?.takeIf { it.isNotEmpty() }
  return Supplier(organizations, authors, description, dependency.id)
}

/**
 * Formats the developer as "name <email>", "name" or "<email>"; null when both are blank.
 */
private fun Developer.developerSupplier(): String? {
  if (this.name?.isNotBlank() == true && email?.isNotBlank() == true)
    return Supplier.Suppliers.toSupplier(this.name) + " <$email>"
  if (this.name?.isNotBlank() == true)
    return Supplier.Suppliers.toSupplier(this.name)
  if (email?.isNotBlank() == true)
    return "<$email>"
  return null
}

// Cached licenses are copied with a fresh set so callers never share the cached instances' sets
suspend fun LicenseFile.toLicense(): List<License> {
  name?.let { name ->
    CacheWrapper.mapCacheLicense[name]
      ?: Detector.detectLicenses(name, null)
        .let { actualLicense -> CacheWrapper.mapCacheLicense.putIfAbsent(name, actualLicense) ?: actualLicense }
  }?.map { it.copy(paths = LinkedHashSet()) }?.takeIf { it.areDetected() }?.let { return it }

  url?.let { url ->
    CacheWrapper.mapCacheLicense[url]
      ?: Detector.detectLicensesFromUrl(url, null)
        .let { actualLicense -> CacheWrapper.mapCacheLicense.putIfAbsent(url, actualLicense) ?: actualLicense }
  }?.map { it.copy(paths = LinkedHashSet()) }?.takeIf { it.areDetected() }?.let { return it }

  // Non-SCM files, such as pom license files, stop after name and url and return the none license.
  if (this !is ScmLicenseFile) {
    return getNoneLicense()
  }
  spdxId?.let { spdxId ->
    CacheWrapper.mapCacheLicense[spdxId]
      ?: Detector.detectLicenses(spdxId, null)
        .let { actualLicense -> CacheWrapper.mapCacheLicense.putIfAbsent(spdxId, actualLicense) ?: actualLicense }
  }?.map { it.copy(paths = LinkedHashSet()) }?.takeIf { it.areDetected() }?.let { return it }

  key?.let { key ->
    CacheWrapper.mapCacheLicense[key]
      ?: Detector.detectLicenses(key, null)
        .let { actualLicense -> CacheWrapper.mapCacheLicense.putIfAbsent(key, actualLicense) ?: actualLicense }
  }?.map { it.copy(paths = LinkedHashSet()) }?.takeIf { it.areDetected() }?.let { return it }

  // The htmlUrl result is returned even when it detects nothing; only a missing htmlUrl gives the
  // none license.
  return htmlUrl?.let { htmlUrl ->
    CacheWrapper.mapCacheLicense[htmlUrl]
      ?: Detector.detectLicensesFromUrl(htmlUrl, null)
        .let { actualLicense -> CacheWrapper.mapCacheLicense.putIfAbsent(htmlUrl, actualLicense) ?: actualLicense }
  }?.map { it.copy(paths = LinkedHashSet()) } ?: getNoneLicense()
}

fun Library.toDependency(info: InfoLibrary?, module: Module): Dependency {
    // getArtifactId()!! throws for a library without a resolvable name, and a missing Package
    // Search name becomes the text "null". The name is lowercased while the version keeps its
    // casing, and a null info gives an empty supplier, empty homepage and the none license.
    return Dependency(
        id = getPackageSearchName().toString(),
        name = getArtifactId()!!,
        originalVersion = getOriginalVersion(),
        module = module.name,
        type = getDependencyType(),
        paths = getClassesPath(module.project.path.toString()),
        supplier = info?.supplier ?: Supplier(),
        homepageUrl = info?.homePageUrlLibrary ?: "",
        licenses = info?.licenseSet?.toList() ?: noneLicense,
        dependencies = emptyList()
    )
}

suspend fun Licenses<PomLicenseFile>.toLicenses(): List<License> {
    // Main license first, then the others; distinctBy keeps the first entry per key, and none
    // entries are removed before the emptiness check.
    val licenses = listOfNotNull(mainLicense).plus(otherLicenses).flatMap { file -> file.toLicense() }
        .distinctBy(License::key)
        .filterNot(License::isNone)
    return licenses.ifEmpty { noneLicense }
}

/**
 * Only supplier, homepage and licenses change. With no data at all the homepage falls through to
 * the existing value.
 */
suspend fun Dependency.updateWithPackageSearch(data: ApiMavenPackage?): Dependency = copy(
    supplier = getSupplierFromPackageSearch(this, data),
    // An SCM entry without a URL yields no homepage; the other sources are used only when there is no SCM entry.
    homepageUrl = data?.scm?.url ?: data?.scm.let { scm ->
        if (scm != null) scm.url.orEmpty()
        else data?.authors?.firstNotNullOfOrNull { it.orgUrl } ?: homepageUrl
    },
    licenses = getLicensesFromPackageSearch(this, data)
)

fun Model.toSupplier(): Supplier {
    // The organization name is used when present. Only when it is missing are distinct developer
    // names joined instead; a blank organization name is not replaced and is dropped by the blank
    // check below.
    val org = this.organization?.name
        ?: this.developers?.asSequence()
            ?.mapNotNull(Developer::getName)
            ?.filter(String::isNotBlank)
            ?.map(Supplier.Suppliers::toSupplier)
            ?.distinct()
            ?.joinToString()

    val organizationName = org?.takeIf(String::isNotBlank)?.let { "Organization: $it" }

    // Distinct developer emails are joined with ", " and prefixed with "Person: "; developers
    // without an email are skipped, and a blank result gives null.
    val authorName = this.developers?.asSequence()
        ?.mapNotNull(Developer::getEmail)
        ?.distinct()
        ?.joinToString()
        ?.takeIf(String::isNotBlank)
        ?.let { "Person: $it" }

    val description = this.description?.let(Supplier.Suppliers::toSupplier)

    return Supplier(organizationName, authorName, description)
}
