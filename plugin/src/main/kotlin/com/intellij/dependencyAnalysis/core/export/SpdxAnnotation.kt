/*
 * Records one annotation's author, date string, type and comment, all required.
 */
package com.intellij.dependencyAnalysis.core.export

data class SpdxAnnotation(
  val annotator: String,
  val annotationDate: String,
  val annotationType: AnnotationType,
  val comment: String)
