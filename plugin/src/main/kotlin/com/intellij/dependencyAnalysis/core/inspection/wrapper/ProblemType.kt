/*
 * Classifies license problems found for a dependency and gives each kind an inspection severity,
 * an editor highlight kind and a localized message. PROHIBITED is the only kind shown as an error;
 * every other kind is a warning.
 */
package com.intellij.dependencyAnalysis.core.inspection.wrapper

import com.intellij.codeInsight.daemon.impl.HighlightInfoType
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.codeInspection.util.InspectionMessage
import com.intellij.dependencyAnalysis.core.DependencyAnalysisBundle
import com.intellij.dependencyAnalysis.core.model.Dependency

enum class ProblemType {
  UNKNOWN,
  EMPTY_PACKAGE_URL,
  PROHIBITED,
  UNCATEGORIZED;

  /**
   * Matches highlightInfoType case for case, so a change to one severity needs the same change in
   * the other.
   */
  val problemHighlightType: ProblemHighlightType
    get() = when (this) {
      UNKNOWN -> ProblemHighlightType.WARNING
      EMPTY_PACKAGE_URL -> ProblemHighlightType.WARNING
      PROHIBITED -> ProblemHighlightType.ERROR
      UNCATEGORIZED -> ProblemHighlightType.WARNING
    }

  val highlightInfoType: HighlightInfoType
    get() = when (this) {
      UNKNOWN -> HighlightInfoType.WARNING
      EMPTY_PACKAGE_URL -> HighlightInfoType.WARNING
      PROHIBITED -> HighlightInfoType.ERROR
      UNCATEGORIZED -> HighlightInfoType.WARNING
    }

  @InspectionMessage
  fun getProblemMessage(dependency: Dependency, dependencyLicenseKey: String?, moduleLicenseKey: String?): String =
    when (this) {
      UNKNOWN -> DependencyAnalysisBundle.getMessage("message.dependency.license.unrecognized", dependency.name, dependency.version)
      EMPTY_PACKAGE_URL -> DependencyAnalysisBundle.getMessage("message.package.url.empty", dependency.name, dependency.version)
      PROHIBITED -> {
        // Kotlin's assert runs only with JVM assertions enabled, so otherwise a null key reaches
        // the formatter.
        assert(dependencyLicenseKey != null && moduleLicenseKey != null)
        DependencyAnalysisBundle.getMessage("message.dependency.license.prohibited", dependency.name, dependency.version, dependencyLicenseKey, moduleLicenseKey)
      }

      UNCATEGORIZED -> {
        assert(dependencyLicenseKey != null && moduleLicenseKey != null)
        DependencyAnalysisBundle.getMessage("message.dependency.license.uncategorized", dependency.name, dependency.version, dependencyLicenseKey, moduleLicenseKey)
      }
    }
}
