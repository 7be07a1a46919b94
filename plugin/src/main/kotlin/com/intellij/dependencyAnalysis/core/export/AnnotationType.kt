/*
 * Lists the two kinds of exported annotation: review and other.
 */
package com.intellij.dependencyAnalysis.core.export

enum class AnnotationType {
  OTHER,
  REVIEW
}
