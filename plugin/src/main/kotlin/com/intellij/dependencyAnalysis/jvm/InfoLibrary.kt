package com.intellij.dependencyAnalysis.jvm

import com.intellij.dependencyAnalysis.core.model.Supplier

/**
 * What a library's jar tells about it: its licenses, its home page ("" when unknown) and its
 * supplier.
 */
data class InfoLibrary(
  val licenseSet: LicenseSet,
  val homePageUrlLibrary: String,
  val supplier: Supplier,
)
