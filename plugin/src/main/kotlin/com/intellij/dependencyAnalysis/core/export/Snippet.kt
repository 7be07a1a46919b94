package com.intellij.dependencyAnalysis.core.export

data class Snippet(val SPDXID: String,
                   val name: String,
                   val comment: String? = null,
                   val licenseConcluded: String? = null,
                   val licenseInfoInSnippets: List<String>? = null,
                   val licenseComments: String? = null,
                   val copyrightText: String? = null,
                   val attributionTexts: List<String>? = null,
                   val ranges: List<Range>,
                   val snippetFromFile: String,
                   val annotations: List<SpdxAnnotation>? = null)
