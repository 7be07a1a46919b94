/*
 * Holds creation metadata for an export, filling in a default creators list and the creation time
 * whenever they are omitted.
 */
package com.intellij.dependencyAnalysis.core.export

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

data class CreationInfo(
  val creators: List<String> = listOf("Tool: Qodana", "Organization: Example Corp"),
  val created: String = getCurrentTime(),
  val comment: String? = null,
  val licenseListVersion: List<String>? = null
) {
  companion object {
    /**
     * Evaluated per construction when created is omitted, giving whole-second UTC time with a
     * literal Z suffix.
     */
    private fun getCurrentTime(): String {
      val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC)
      val currentTime = Instant.now()
      return formatter.format(currentTime)
    }
  }
}
