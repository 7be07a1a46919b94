package com.intellij.dependencyAnalysis.core.inspection.wrapper

import com.intellij.openapi.diagnostic.Logger

/**
 * Top-level logger named after LicenseInspectionWrapperAbstract, usable from any file here.
 */
val LOG = Logger.getInstance(LicenseInspectionWrapperAbstract::class.java)
