package com.intellij.dependencyAnalysis.core.model

/**
 * A checksum as SPDX writes it: `{"algorithm": "SHA256", "checksumValue": "..."}`.
 */
data class Checksum(val algorithm: Algorithm, val checksumValue: String)

enum class Algorithm {
  SHA1,
  SHA256,
  SHA512
}
