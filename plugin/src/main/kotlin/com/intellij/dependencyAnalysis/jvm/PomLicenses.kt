/*
 * Groups what one POM declares about licenses and resolves it to licenses.
 */
package com.intellij.dependencyAnalysis.jvm

import com.intellij.dependencyAnalysis.core.utils.isUnknown
import com.jetbrains.themis.License
import org.jetbrains.idea.maven.model.MavenId

data class PomLicenses(
  val licenses: List<PomLicense>,
  val parentMavenId: MavenId?,
  val comments: List<String>,
) {
  suspend fun detectLicenses(): List<License> {
    // Merges each entry's results, dropping duplicates and any unknown license.
    return licenses.flatMap { it.detectLicense() }.distinct().filterNot { it.isUnknown() }
  }
}
