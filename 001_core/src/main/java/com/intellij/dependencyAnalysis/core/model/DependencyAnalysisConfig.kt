package com.intellij.dependencyAnalysis.core.model

import com.jetbrains.themis.Detector
import com.jetbrains.themis.License

import java.nio.file.Path

import org.jetbrains.qodana.staticAnalysis.inspections.config.DependencyAnalysisConfig
import org.jetbrains.qodana.staticAnalysis.inspections.config.QodanaYamlReader

suspend fun DependencyAnalysisConfig.Companion.load(configPath: Path): DependencyAnalysisConfig {
    // getOrThrow rethrows a YAML read failure, so an unvalidated config is never returned.
    val cfg = fromYamlConfig(QodanaYamlReader.load(configPath).getOrThrow())
    requireValidLicenseRules(cfg)
    return cfg
}

// Every license rule needs non-blank keys and must not both allow and prohibit the same license
private fun requireValidLicenseRules(config: DependencyAnalysisConfig) {
    config.licenseRules.forEach {
        if (it.keys.isEmpty() || it.keys.any { key -> key.isNullOrBlank() }) {
            throw DependencyAnalysisException("qodana.yaml is wrong - $it contains no or invalid keys")
        }
        val isLicenseRuleContainsAllowedAndProhibited = it.allowed.intersect(it.prohibited.toSet())
        if (isLicenseRuleContainsAllowedAndProhibited.isNotEmpty()) {
            throw DependencyAnalysisException("qodana.yaml is wrong - $it contradicts itself")
        }
    }
}

/**
 * Unknown keys get a bare License(key) registered with Detector, while the returned license
 * carries the override url. Known licenses keep their data and take the url only when one is
 * given.
 */
fun DependencyAnalysisConfig.LicenseOverride.toLicense(): License {
    val originalLicense = Detector.getLicenseByKey(key) ?: License()
    val license = if (!originalLicense.isDetected) {
        Detector.addLicense(License(key))
        License(key = key, url = url)
    } else {
        if (url != null) originalLicense.copy(url = url) else originalLicense
    }

    return license
}
