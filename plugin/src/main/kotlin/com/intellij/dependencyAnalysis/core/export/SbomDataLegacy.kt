/*
 * Flat per-dependency record holding one license string and its URL.
 */
package com.intellij.dependencyAnalysis.core.export

data class SbomDataLegacy(
  val name: String,
  val version: String,
  val url: String,
  val license: String,
  val licenseUrl: String
)
