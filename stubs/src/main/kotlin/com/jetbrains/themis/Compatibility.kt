// Stand-in for the license detector's compatibility table: per project license, the dependency
// licenses it allows and those it prohibits; the rest are not categorised.
package com.jetbrains.themis

private const val PERMISSIVE = "MIT Apache-2.0 BSD-2-Clause BSD-3-Clause ISC Unlicense CC0-1.0"
private const val WEAK = "LGPL-2.1-only LGPL-3.0-only MPL-2.0 EPL-1.0 EPL-2.0 CDDL-1.0"
private const val STRONG = "GPL-2.0-only GPL-3.0-only AGPL-3.0-only"

// project licenses : allowed : prohibited (each project license also allows itself; prohibited wins)
private val TABLE = """
PROPRIETARY-LICENSE $PERMISSIVE : $PERMISSIVE LGPL-2.1-only LGPL-3.0-only EPL-1.0 EPL-2.0 CDDL-1.0 : $STRONG
$WEAK : $PERMISSIVE : $STRONG PROPRIETARY-LICENSE
GPL-2.0-only : $PERMISSIVE LGPL-2.1-only MPL-2.0 : Apache-2.0 LGPL-3.0-only GPL-3.0-only AGPL-3.0-only EPL-1.0 EPL-2.0 CDDL-1.0 PROPRIETARY-LICENSE
GPL-3.0-only AGPL-3.0-only : $PERMISSIVE LGPL-2.1-only LGPL-3.0-only MPL-2.0 GPL-3.0-only : GPL-2.0-only EPL-1.0 CDDL-1.0 PROPRIETARY-LICENSE
"""

object Compatibility {
  private val rules = LinkedHashMap<String, LicenseRule>()

  init {
    TABLE.trim().lines().forEach { line ->
      val (projects, allowed, prohibited) = line.split(":").map { it.trim().split(" ") }
      projects.forEach { key ->
        rules[key] = LicenseRule((allowed + key - prohibited.toSet()).toCollection(linkedSetOf()), prohibited.toCollection(linkedSetOf()))
      }
    }
  }

  /** Project license key to its rule; the live table. */
  @get:JvmName("compatibilityRulesMap")
  val compatibilityRules: Map<String, LicenseRule> get() = rules

  fun getCompatibilityRules(): Map<String, LicenseRule> = rules

  /** True when allowed, false when prohibited, null when not categorised (a NONE project counts as proprietary). */
  fun isCompatible(dependencyLicense: License, projectLicense: License): Boolean? {
    val project = if (projectLicense.key == NONE) "PROPRIETARY-LICENSE" else projectLicense.key
    val rule = rules[project]
    return when (dependencyLicense.key) {
      in rule?.prohibited.orEmpty() -> false
      in rule?.allowed.orEmpty(), project -> true
      else -> null
    }
  }

  fun updateAllowed(projectLicense: String, keys: Collection<String>) {
    rules.getOrPut(projectLicense) { LicenseRule() }.apply { prohibited.removeAll(keys.toSet()); allowed.addAll(keys) }
  }

  fun updateProhibited(projectLicense: String, keys: Collection<String>) {
    rules.getOrPut(projectLicense) { LicenseRule() }.apply { allowed.removeAll(keys.toSet()); prohibited.addAll(keys) }
  }
}
