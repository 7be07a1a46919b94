package com.intellij.dependencyAnalysis.core.export

import com.intellij.dependencyAnalysis.core.model.Checksum

/**
 * Gson serializes by field name by default, so renaming a property here changes its JSON key.
 */
data class File(
    val SPDXID: String,
    val fileName: String,
    val checksums: List<Checksum>,
    val fileTypes: List<FileType>? = null,
    val licenseConcluded: String? = null,
    val licenseInfoInFiles: List<String>? = null,
    val copyrightText: String? = null,
    val licenseComments: String? = null,
    val noticeText: String? = null,
    val comment: String? = null,
    val fileContributors: List<String>? = null,
    val attributionTexts: List<String>? = null,
    val annotations: List<SpdxAnnotation>? = null,
    val artifactOfs: List<Any>? = null,
    @Deprecated("This field is deprecated since SPDX 2.0 in favor of using Section 7 which provides more granularity about relationships.")
    val fileDependencies: List<String>? = null
)
