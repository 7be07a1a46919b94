/*
 * Describes one resolved package together with its metadata, licenses and a tree of child
 * dependencies. It can be built from a package-manager entry via fromPackageDependency, or from a
 * configured custom entry via the secondary constructor. The lowercased version feeds every
 * derived key: identifier, the getIdentifier strings, standardFullName and fullName. Coordinates
 * split on ":" give the group and artifact parts, and treeTraversal flattens the child tree.
 */
package com.intellij.dependencyAnalysis.core.model

import com.intellij.dependencyAnalysis.core.utils.relative
import com.intellij.dependencyAnalysis.core.utils.treeTraversal
import com.intellij.psi.PsiFile
import com.jetbrains.themis.License
import org.jetbrains.qodana.staticAnalysis.inspections.config.DependencyAnalysisConfig

data class Dependency(
    val id: String,
    val name: String,
    val originalVersion: String,
    val module: String,
    val type: DependencyManager,
    val paths: List<String>,
    @Transient var indirect: Boolean = false,
    @Transient val supplier: Supplier = Supplier(),
    @Transient var checkSum: Checksum? = null,
    @Transient val downloadLocation: String? = null,
    @Transient var copyrightText: String? = null,

    var homepageUrl: String,
    var licenses: List<License>,
    var dependencies: List<Dependency>
) {

    companion object {
        suspend fun fromPackageDependency(dependency: PackageDependency,
                                          type: DependencyManager,
                                          defaultHomePageUrl: String,
                                          moduleName: String,
                                          licenses: List<License>? = null,
                                          projectPath: String? = null
        ): Dependency {
            // The checksum is always labelled SHA512; "sha512-abc==" is stored as "abc", and a
            // value without "==" keeps everything after the prefix.
            return Dependency(
                id = dependency.name,
                name = dependency.name,
                originalVersion = dependency.version,
                module = moduleName,
                type = type,
                paths = listOf(
                    projectPath?.let { it.relative(dependency.path) }
                        ?: dependency.path
                ),
                homepageUrl = run {
                    // Only the "http" prefix is checked, so "https" passes and "git+ssh" or an
                    // empty string fails.
                    fun isValidUrl(url: String?): Boolean {
                        return url != null && url.startsWith("http")
                    }

                    dependency.homepage.takeIf { isValidUrl(it) }
                        ?: dependency.repository.takeIf { isValidUrl(it) }
                        ?: defaultHomePageUrl
                },
                downloadLocation = dependency.resolved,
                supplier = dependency.getSupplier(type),
                licenses = licenses ?: dependency.getLicense(type),
                checkSum = dependency.checkSum?.let { checkSum ->
                    Checksum(
                        algorithm = Algorithm.SHA512,
                        checksumValue = checkSum.substringAfter("sha512-").substringBefore("==")
                    )
                },
                dependencies = emptyList()
            )
        }
    }

    /**
     * Custom entries get lowercased id and name, type Unknown, no paths or children, and "" when
     * no url is given.
     */
    constructor(dependency: DependencyAnalysisConfig.CustomDependency, moduleName: String = "Custom") :
            this(
                id = dependency.name.lowercase(),
                name = dependency.name.lowercase(),
                originalVersion = dependency.version,
                module = moduleName,
                type = DependencyManager.Unknown,
                homepageUrl = dependency.url ?: "",
                licenses = dependency.licenses.map { it.toLicense() },
                paths = emptyList(),
                dependencies = emptyList()
            )

    /**
     * identifier joins name and version with no separator, so "lib" and "1.0-RC" give "lib1.0-rc".
     */
    val version = originalVersion.lowercase()
    val identifier: String = name + version

    // Prefixed with the file path when a file is given
    fun getIdentifier(file: PsiFile?, str: String = "", isTransitive: Boolean = false): String {
        // With str "x", isTransitive false, name "lib" and version "1.0", this returns
        // "x:false:lib1.0"; with a file at "/p/a.json", it returns "/p/a.json:x:false:lib1.0".
        if (file == null) return getIdentifier("${str}:$isTransitive")
        return "${file.virtualFile.path}:${getIdentifier("${str}:$isTransitive")}"
    }

    private fun getIdentifier(str: String): String {
        return "${str}:${identifier}"
    }

    fun getPackageSearchName(): String {
        val splitString = id.split(":")
        // "org:art:1.2" yields "org:art"; ids with fewer than three parts are returned whole.
        if (splitString.size >= 3) return "${splitString[0]}:${splitString[1]}"
        return id
    }

    /**
     * For an id without ":", such as "lodash", both the group and the artifact are the whole name.
     */
    fun getGroupId(): String {
        return getPackageSearchName().substringBefore(":")
    }

    fun getArtifactId(): String {
        return getPackageSearchName().substringAfter(":")
    }

    val standardFullName: String get() {
        return "${getPackageSearchName()}:${version}"
    }

    val fullName: String get() {
        return "${id}:${version}"
    }

    /**
     * The traversal starts from this node itself, while onlyTransitiveDependencies starts from its
     * direct children.
     */
    val flatDependency: List<Dependency> get() {
        return treeTraversal(mutableListOf(this))
    }

    val onlyTransitiveDependencies: List<Dependency> get() {
        return treeTraversal(dependencies)
    }

}
