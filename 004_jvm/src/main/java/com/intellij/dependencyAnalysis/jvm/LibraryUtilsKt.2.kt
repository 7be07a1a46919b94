@file:JvmName("LibraryUtilsKt")

package com.intellij.dependencyAnalysis.jvm

import com.intellij.dependencyAnalysis.core.model.Dependency
import com.intellij.dependencyAnalysis.core.model.Supplier
import com.intellij.dependencyAnalysis.core.utils.isNone
import com.intellij.dependencyAnalysis.core.utils.noneLicense
import com.intellij.dependencyAnalysis.core.utils.path
import com.intellij.openapi.module.Module
import com.intellij.openapi.roots.libraries.Library
import com.jetbrains.themis.License
import org.apache.maven.model.Developer
import org.apache.maven.model.Model
import org.jetbrains.packagesearch.api.v3.ApiMavenPackage
import org.jetbrains.packagesearch.api.v3.Licenses
import org.jetbrains.packagesearch.api.v3.PomLicenseFile

/**
 * Throws if getArtifactId() returns null. Without info, the supplier, homepage and licenses fall
 * back to empty values and noneLicense.
 */
fun Library.toDependency(info: InfoLibrary?, module: Module): Dependency {
    return Dependency(
        packageSearchName = getPackageSearchName().toString(),
        artifactId = getArtifactId()!!,
        version = getOriginalVersion(),
        moduleTargetName = module.name,
        dependencyType = getDependencyType(),
        classPath = getClassesPath(module.project.path.toString()),
        supplier = info?.supplier ?: Supplier(),
        homepageUrl = info?.homePageUrlLibrary ?: "",
        licenses = info?.licenseSet?.toList() ?: noneLicense,
        dependencies = emptyList()
    )
}

suspend fun Licenses<PomLicenseFile>.toLicenses(): List<License> {
    // The main license comes first, so distinctBy, which keeps the first entry per key, prefers it
    // over a duplicate among the other licenses. None licenses are dropped.
    val licenses = listOfNotNull(mainLicense).plus(otherLicenses).flatMap { file -> file.toLicense() }
        .distinctBy(License::key)
        .filterNot(License::isNone)
    // An empty result becomes noneLicense, so callers never get an empty list.
    return licenses.ifEmpty { noneLicense }
}

suspend fun Dependency.updateWithPackageSearch(data: ApiMavenPackage?): Dependency = copy(
    supplier = getSupplierFromPackageSearch(this, data),
    // An SCM entry without a URL yields no homepage; the other sources are used only when there is no SCM entry.
    homepageUrl = data?.scm?.url ?: data?.scm.let { scm ->
        if (scm != null) scm.url
        else data?.authors?.firstNotNullOfOrNull { it.orgUrl } ?: homepageUrl
    },
    licenses = getLicensesFromPackageSearch(this, data)
)

fun Model.toSupplier(): Supplier {
    // Developer names are used only when the organization name is null, not when it is blank.
    val org = this.organization?.name
        ?: this.developers?.asSequence()
            ?.mapNotNull(Developer::getName)
            ?.filter(String::isNotBlank)
            ?.map(Supplier.Suppliers::toSupplier)
            ?.distinct()
            ?.joinToString()

    val organizationName = org?.takeIf(String::isNotBlank)?.let { "Organization: $it" }

    // Null when there are no developers or every email is missing or blank.
    val authorName = this.developers?.asSequence()
        ?.mapNotNull(Developer::getEmail)
        ?.distinct()
        ?.joinToString()
        ?.takeIf(String::isNotBlank)
        ?.let { "Person: $it" }

    val description = this.description?.let(Supplier.Suppliers::toSupplier)

    return Supplier(organizationName, authorName, description)
}
