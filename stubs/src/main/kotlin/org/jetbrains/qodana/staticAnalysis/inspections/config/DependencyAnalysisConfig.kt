// Stand-in for the analysis runner's dependency-analysis section of qodana.yaml.
package org.jetbrains.qodana.staticAnalysis.inspections.config

/** The `dependencyAnalysis:` section of qodana.yaml; the YAML keys are the field names. */
data class DependencyAnalysisConfig(
  val licenseRules: List<LicenseRule> = emptyList(),
  val projectLicenses: List<LicenseOverride> = emptyList(),
  val dependencyOverrides: List<DependencyOverride> = emptyList(),
  val customDependencies: List<CustomDependency> = emptyList(),
  val dependencyIgnores: List<DependencyName> = emptyList(),
  val dependencySbomExclude: List<DependencyName> = emptyList(),
  val modulesToAnalyze: List<ModuleName> = emptyList(),
  val enablePackageSearch: Boolean = true,
  val raiseLicenseProblems: Boolean = false,
  val analyzeDevDependencies: Boolean = false,
) {
  data class LicenseRule(val keys: List<String> = emptyList(), val allowed: List<String> = emptyList(),
                         val prohibited: List<String> = emptyList())

  data class LicenseOverride(val key: String, val url: String? = null)

  data class DependencyOverride(val name: String, val version: String = "", val licenses: List<LicenseOverride> = emptyList(),
                                val url: String? = null, val copyrightText: String? = null)

  data class CustomDependency(val name: String, val version: String = "", val url: String? = null,
                              val licenses: List<LicenseOverride> = emptyList(), val module: String? = null)

  data class DependencyName(val name: String)

  data class ModuleName(val name: String)

  companion object {
    /** The section of a read qodana.yaml; the defaults when it has none. */
    fun fromYamlConfig(yaml: QodanaYamlConfig): DependencyAnalysisConfig = yaml.dependencyAnalysis ?: DependencyAnalysisConfig()

    /** Maps the YAML maps of the section onto the config. */
    internal fun fromMap(m: Map<*, *>): DependencyAnalysisConfig {
      fun Map<*, *>.s(k: String) = this[k]?.toString()
      fun Map<*, *>.strings(k: String) = when (val v = this[k]) {
        null -> emptyList()
        is List<*> -> v.map { it?.toString() ?: "" }
        else -> listOf(v.toString())
      }
      fun Map<*, *>.maps(k: String) = (this[k] as? List<*>).orEmpty().map { it as? Map<*, *> ?: mapOf("name" to it, "key" to it) }
      fun Map<*, *>.licenses(k: String) = maps(k).map { LicenseOverride(it.s("key") ?: "", it.s("url")) }
      fun Map<*, *>.bool(k: String, default: Boolean) = this[k]?.toString()?.toBooleanStrict() ?: default
      val d = DependencyAnalysisConfig()
      return DependencyAnalysisConfig(
        licenseRules = m.maps("licenseRules").map { LicenseRule(it.strings("keys"), it.strings("allowed"), it.strings("prohibited")) },
        projectLicenses = m.licenses("projectLicenses"),
        dependencyOverrides = m.maps("dependencyOverrides").map {
          DependencyOverride(it.s("name") ?: "", it.s("version") ?: "", it.licenses("licenses"), it.s("url"), it.s("copyrightText"))
        },
        customDependencies = m.maps("customDependencies").map {
          CustomDependency(it.s("name") ?: "", it.s("version") ?: "", it.s("url"), it.licenses("licenses"), it.s("module"))
        },
        dependencyIgnores = m.maps("dependencyIgnores").map { DependencyName(it.s("name") ?: "") },
        dependencySbomExclude = m.maps("dependencySbomExclude").map { DependencyName(it.s("name") ?: "") },
        modulesToAnalyze = m.maps("modulesToAnalyze").map { ModuleName(it.s("name") ?: "") },
        enablePackageSearch = m.bool("enablePackageSearch", d.enablePackageSearch),
        raiseLicenseProblems = m.bool("raiseLicenseProblems", d.raiseLicenseProblems),
        analyzeDevDependencies = m.bool("analyzeDevDependencies", d.analyzeDevDependencies),
      )
    }
  }
}
