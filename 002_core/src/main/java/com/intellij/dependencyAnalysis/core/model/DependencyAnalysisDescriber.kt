package com.intellij.dependencyAnalysis.core.model

import com.intellij.openapi.diagnostic.Logger

private val LOG = Logger.getInstance(DependencyAnalysisDescriber::class.java)

const val PROJECT_METADATA_FILE_NAME = "projectMetadata.json"
const val LICENSE_DICT = "licenseDict.json"
const val LICENSE_RULES_FILE_NAME = "licenseRules.json"
/**
 * Unlike the other file names here, this one has no extension.
 */
const val THIRD_PARTY_SOFTWARE_LIST_FILE_NAME = "thirdPartySoftwareList"
const val THIRD_PARTY_LIBRARIES = "third-party-libraries"
