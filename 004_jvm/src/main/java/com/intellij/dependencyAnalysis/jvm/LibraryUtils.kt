package com.intellij.dependencyAnalysis.jvm

import com.intellij.dependencyAnalysis.core.model.Algorithm
import com.intellij.dependencyAnalysis.core.model.Checksum
import com.intellij.dependencyAnalysis.core.model.DependencyManager
import com.intellij.dependencyAnalysis.core.utils.calculateSha256
import com.intellij.dependencyAnalysis.core.utils.getNoneLicense
import com.intellij.openapi.application.readActionUndispatched
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.OrderRootType
import com.intellij.openapi.roots.libraries.Library
import com.intellij.workspaceModel.ide.impl.legacyBridge.library.LibraryBridgeImpl
import com.jetbrains.themis.License
import com.jetbrains.themis.areDetected
import java.nio.file.Paths
import org.jetbrains.idea.maven.utils.library.RepositoryLibraryProperties

private const val META_INF_FOLDER_NAME = "META-INF"
private const val POM_XML_FILE_NAME = "pom.xml"

private const val SEPARATOR_OF_HEADER_PACKAGE = "package "
private const val SEPARATOR_OF_HEADER_IMPORT = "import "
private const val SEPARATOR_START = "/*"
private const val SEPARATOR_END = "*/"
private const val DETECTION_THRESHOLD = 5
private val licensePattern = Regex("(LICENSE.*|LICENCE.*)?", RegexOption.IGNORE_CASE)

private fun List<License>.toLicenseSet(): LicenseSet {
    val result = LicenseSet()
    result.addAll(this)
    return result
}

public fun Library.getFullName(): String? {
    val fullNameOriginal = this.getFullNameOriginal()
    return fullNameOriginal?.lowercase()
}

// Uses the Maven coordinates when the library is a repository library, otherwise falls back to its name.
private fun Library.getFullNameOriginal(): String? {
    // The casts throw for libraries that are not repository libraries; runCatching turns that into
    // a fallback to the name-based identifier.
    val mavenLibId = runCatching { ((this as LibraryBridgeImpl).properties as RepositoryLibraryProperties).mavenId }.getOrElse { this.getSimpleIdentifier() }
    // A Maven id that renders as the literal text "null" is treated the same as a missing one.
    return if (mavenLibId?.equals("null") == true || mavenLibId == null) {
        null
    } else {
        mavenLibId
    }
}

public fun Library.getDependencyType(): DependencyManager {
    // Only the cast matters here; the Maven id value itself is discarded.
    return runCatching {
        ((this as LibraryBridgeImpl).properties as RepositoryLibraryProperties).mavenId
        DependencyManager.Maven
    }.getOrElse {
        if (name?.contains("Gradle") == true) DependencyManager.Gradle else DependencyManager.Java
    }
}

public fun Library.getSimpleIdentifier(): String? {
    return this.name?.let {
        val name = it.substringAfter(" ")
        val splitString = name.split(":")
        // For example, "Gradle: org.foo:bar:jar:1.2" becomes "org.foo:bar:jar:1.2", which has four
        // parts, so the result is "org.foo:bar:1.2" with the packaging dropped.
        if(splitString.size >= 4){
            "${splitString[0]}:${splitString[1]}:${splitString.last()}"
        } else {
            name
        }
    }
}

public fun Library.getArtifactId(): String? {
    val fullName = getFullName() ?: return null
    return fullName.substringAfter(":").substringBefore(":")
}

public fun Library.getArtifactIdOriginal(): String? {
    val fullName = getFullNameOriginal() ?: return null
    return fullName.substringAfter(":").substringBefore(":")
}

public fun Library.getPackageSearchName(): String? {
    val fullName = getFullNameOriginal()
    return fullName?.substringBeforeLast(":")
}

public fun Library.getVersion(): String {
    return getFullName()?.substringAfterLast(':') ?: ""
}

public fun Library.getOriginalVersion(): String {
    return getFullNameOriginal()?.substringAfterLast(':') ?: ""
}

public suspend fun Library.getChecksum(): Checksum? = readActionUndispatched {
    this.calculateChecksum()
}

public fun Library.calculateChecksum(): Checksum? {
    // When there are no class roots, the source roots are hashed instead.
    val allClassesFile = getFiles(OrderRootType.CLASSES)
        .ifEmpty { getFiles(OrderRootType.SOURCES) }

    if (allClassesFile.isEmpty()) {
        return null
    }
    val rootFile = allClassesFile.find { file ->
        file.name.contains(getArtifactId() ?: presentableName)
    } ?: allClassesFile.first()

    val jarFile = rootFile.takeIf { file -> file.isValid && file.name.endsWith(".jar") } ?: return null
    // A path inside a jar looks like "/x/a.jar!/". Cutting at "!" leaves the jar file on disk to
    // hash.
    val jarPath = jarFile.path.substringBeforeLast("!")

    val checksump256 = calculateSha256(jarPath) ?: return null
    return Checksum(Algorithm.SHA256, checksump256)
}


public suspend fun Library.getPackageInfoFromJar(project: Project): InfoLibrary? {
    val allClassesFile = getFiles(OrderRootType.CLASSES)

    if (allClassesFile.isEmpty()) {
        return null
    }
    val rootFile = allClassesFile.find { file ->
        file.name.contains(getArtifactId() ?: presentableName)
    } ?: allClassesFile.first()

    var licenseSet = getLicenseFromClassesPath(rootFile)
    val infoFromPom = findInPomFile(rootFile, licenseSet.areDetected())

    // When merging, class-path licenses come first, so they win over pom entries with the same
    // key.
    licenseSet = if(infoFromPom.licenseSet.areDetected()){
        if(!licenseSet.areDetected()){
            infoFromPom.licenseSet.toList()
        } else {
            (licenseSet + infoFromPom.licenseSet.toList()).distinctBy { it.key }
        }
    } else licenseSet

    // The source path is consulted only when neither the jars nor the pom detected a license.
    if(!licenseSet.areDetected()){
        val licenseFromSource = getLicenseFromSourcePath(Paths.get(rootFile.path), project)
        if(licenseFromSource.areDetected()){
            licenseSet = licenseFromSource
        }
    }

    val resultLicense = if(licenseSet.areDetected()){
        licenseSet.toLicenseSet()
    } else {
        // If nothing was detected, the pom set is preferred only when it carries some text and the
        // local set carries none.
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
        // An empty result is replaced by the "none" license, so callers never receive an empty
        // set.
        if(this.isEmpty()) getNoneLicense().toLicenseSet() else this
    }

    return InfoLibrary(resultLicense, infoFromPom.homePageUrlLibrary, infoFromPom.supplier)
}
