/*
 * Three counts summarising a license audit: issues, detected and undetected licenses.
 */
package com.intellij.dependencyAnalysis.core.model

data class LicenseAuditSummary(
  val totalIssues: Int,
  val detectedLicenses: Int,
  val undetectedLicenses: Int
)
