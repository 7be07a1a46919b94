// Stand-in for the analysis runner's project statistics collector: prints what it is told.
package org.jetbrains.qodana.staticAnalysis.stat

import com.intellij.openapi.project.Project

object QodanaProjectInfoCollector {
  fun logOssLicense(project: Project, hasOssLicense: Boolean) {
    println("project ${project.name}: open-source license: $hasOssLicense")
  }
}
