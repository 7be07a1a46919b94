/*
 * Holds a package verification code value and an optional list of excluded file names.
 */
package com.intellij.dependencyAnalysis.core.export

data class PackageVerificationCode(
    val packageVerificationCodeExcludedFiles: List<String>? = null,
    val packageVerificationCodeValue: String,
)
