/*
 * Pairs a license identifier with an optional, nullable homepage URL.
 */
package com.intellij.dependencyAnalysis.core.export

data class ShortLicense(val licenseId: String, val homepageUrl: String?)
