// Stand-in for the license detector's license model: licenses, their tags and compatibility rules.
package com.jetbrains.themis

data class License(
  val key: String = "",
  val name: String? = null,
  val url: String? = null,
  val spdxUrl: String? = null,
  val homepageUrl: String? = null,
  val text: String? = null,
  val path: String? = null,
  val confidence: Float = 0f,
  val rules: List<String> = emptyList(),
  val paths: MutableSet<String> = linkedSetOf(),
) {
  // Not a constructor parameter, so every copy starts with its own empty set.
  val tags: MutableSet<LicenseTag> = linkedSetOf()

  val isDetected: Boolean get() = key.isNotEmpty() && key != NONE && key != UNKNOWN

  fun addTag(type: LicenseTagType, comment: String) {
    tags.add(LicenseTag(type, comment))
  }

  fun toNone(): License = License(NONE, name = "No license", path = path)
}

internal const val NONE = "NONE"
internal const val UNKNOWN = "UNKNOWN"

enum class LicenseTagType { None, Unknown, Prohibited, Uncategorized }

data class LicenseTag(val type: LicenseTagType, val comment: String)

data class LicenseRule(
  val allowed: MutableSet<String> = linkedSetOf(),
  val prohibited: MutableSet<String> = linkedSetOf(),
)
