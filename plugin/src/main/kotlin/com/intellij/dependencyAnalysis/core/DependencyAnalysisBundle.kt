/*
 * Exposes the plugin's localized messages by resolving keys against the DependencyAnalysisBundle
 * properties resource through the platform's dynamic bundle.
 */
package com.intellij.dependencyAnalysis.core

import com.intellij.DynamicBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.PropertyKey

@NonNls
private const val BUNDLE = "messages.DependencyAnalysisBundle"

object DependencyAnalysisBundle : DynamicBundle(BUNDLE) {
  /**
   * PropertyKey ties each key to BUNDLE so keys can be checked against the resource file.
   */
  @Nls
  override fun getMessage(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any?): String =
    super.getMessage(key, *params)
}
