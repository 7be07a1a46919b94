package com.intellij.dependencyAnalysis.core.inspection

/**
 * The switches of the dependency-licenses inspection, shared by the analysis. The defaults are the
 * global inspection's field defaults; its option controller and the analysis config update them.
 */
object InspectionConfig {
  @Volatile
  var DEPENDENCY_TREE_STATUS: Boolean = true
  @Volatile
  var PACKAGE_SEARCH_STATUS: Boolean = true
  @Volatile
  var CHECK_PACKAGE_URL_STATUS: Boolean = false
  @Volatile
  var RAISE_PROBLEMS: Boolean = false
}
