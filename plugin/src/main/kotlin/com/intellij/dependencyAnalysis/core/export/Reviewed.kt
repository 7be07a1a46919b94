/*
 * Records a review date together with an optional reviewer and comment.
 */
package com.intellij.dependencyAnalysis.core.export

/**
 * Only reviewDate must be supplied; comment and reviewer default to null.
 */
@Deprecated("This class has been deprecated in favor of an Annotation with an Annotation type of review.")
data class Reviewed(
    val comment: String? = null,
    val reviewDate: String,
    val reviewer: String? = null,
)
