/*
 * Turns a License into a plain record of its key, confidence, path, rules and tags.
 */
package com.intellij.dependencyAnalysis.core.model

import com.jetbrains.themis.License
import com.jetbrains.themis.LicenseTag

data class LicenseJson(
  val key: String,
  val confidence: Float? = null,
  val path: String? = null,
  val rules: List<String>? = null,
  val tags: Set<LicenseTag>? = null,
) {
  constructor(license: License) : this(
    license.key,
    license.confidence,
    license.path,
    license.rules?.ifEmpty { null },
    license.tags?.ifEmpty{ null }
  )
}
