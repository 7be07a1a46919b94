/*
 * Describes a cross-reference URL with its timestamp; every other attribute may be null.
 */
package com.intellij.dependencyAnalysis.core.export

data class CrossRef(
  val isLive: Boolean?,
  val isValid: Boolean?,
  val isWayBackLink: Boolean?,
  val match: String?,
  val order: Int?,
  val timestamp: String,
  val url: String
)
