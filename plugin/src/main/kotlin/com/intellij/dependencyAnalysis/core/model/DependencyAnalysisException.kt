/*
 * An unchecked exception that carries only a message, plus fixed message texts for npm,
 * qodana.yaml, package search, tree-building and Gradle failures.
 */
package com.intellij.dependencyAnalysis.core.model

class DependencyAnalysisException(msg: String) : RuntimeException(msg)

const val NPM_ERROR = "npm parse error"
const val QODANA_YAML_ERROR = "qodana.yaml is wrong"
const val PACKAGE_SEARCH_ERROR = "Package search error"
const val BUILD_TREE_ERROR = "Building tree is failed"
const val BUILD_GRADLE_ERROR = "Building gradle dependencies is failed"
