package com.intellij.dependencyAnalysis.jvm

import com.intellij.dependencyAnalysis.core.model.Dependency
import com.intellij.dependencyAnalysis.core.model.Supplier
import com.jetbrains.themis.License
import com.jetbrains.themis.areDetected
import org.apache.maven.model.Developer
import org.jetbrains.packagesearch.api.v3.ApiMavenPackage

private suspend
fun getLicensesFromPackageSearch(dependency: Dependency, data: ApiMavenPackage?): List<License> {
  // Licenses already detected on the dependency win; package data replaces them only when it
  // yields detected licenses, otherwise the originals are kept.
  if (areDetected(dependency.licenses)) return dependency.licenses
  val detected = data?.licenses?.toLicenses()
  return if (detected != null && areDetected(detected)) detected
  else dependency.licenses
}

private fun getSupplierFromPackageSearch(
  dependency: Dependency,
  data: ApiMavenPackage?,
): Supplier {
  // Only a "NOASSERTION" supplier is filled in from package data; any other supplier is returned
  // unchanged.
  if (dependency.supplier.name != "NOASSERTION") return dependency.supplier
  // An empty name list becomes null, not an empty string.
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
