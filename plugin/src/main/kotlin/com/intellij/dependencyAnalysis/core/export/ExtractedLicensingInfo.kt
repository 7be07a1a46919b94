package com.intellij.dependencyAnalysis.core.export

data class ExtractedLicensingInfo(
    val licenseId: String,
    val extractedText: String,
    val name: String? = null,
    val comment: String? = null,
    val seeAlsos: List<String>? = null,
    val crossRefs: List<CrossRef>? = null
) {
    companion object {
        const val PREFIX_ID = "LicenseRef"
    }
}
