@file:JvmName("DependencyAnalysisDescriberKt")

package com.intellij.dependencyAnalysis.core.model

import com.intellij.openapi.diagnostic.logger

internal val LOG = logger<DependencyAnalysisDescriber>()

const val THIRD_PARTY_LIBRARIES = "third-party-libraries"

/**
 * Boolean system property. When unset it is false, and projectMetadata.json is written in compact
 * form.
 */
const val licenseAuditV2PropertyName = "qodana.license.audit.v2"

const val PROJECT_METADATA_FILE_NAME = "projectMetadata.json"

const val LICENSE_DICT = "licenseDict.json"

const val LICENSE_RULES_FILE_NAME = "licenseRules.json"

const val THIRD_PARTY_SOFTWARE_LIST_FILE_NAME = "thirdPartySoftwareList"
