/*
 * Loads dependency-analysis settings from a qodana YAML file and rejects license rules whose keys
 * are missing or blank, or that both allow and prohibit the same license. It also turns license
 * overrides into License objects and registers unknown keys with Detector.
 */
package com.intellij.dependencyAnalysis.core.model

import com.jetbrains.themis.Detector
import com.jetbrains.themis.License
import java.nio.file.Path
import org.jetbrains.qodana.staticAnalysis.inspections.config.DependencyAnalysisConfig
import org.jetbrains.qodana.staticAnalysis.inspections.config.QodanaYamlReader

/**
 * Read errors come out through getOrThrow, and validation runs on the converted config, so a bad
 * rule throws instead of returning.
 */
suspend fun DependencyAnalysisConfig.Companion.load(configPath: Path): DependencyAnalysisConfig =
    fromYamlConfig(QodanaYamlReader.load(configPath).getOrThrow()).also { it.requireValidLicenseRules() }

private fun DependencyAnalysisConfig.requireValidLicenseRules() {
    licenseRules.forEach { rule ->
        if (rule.keys.isEmpty() || rule.keys.any { it.isNullOrBlank() }) {
            throw DependencyAnalysisException("qodana.yaml is wrong - $rule contains no or invalid keys")
        }
        // For example, allowed [MIT] with prohibited [MIT] gives a non-empty intersection and
        // throws.
        if (rule.allowed.intersect(rule.prohibited.toSet()).isNotEmpty()) {
            throw DependencyAnalysisException("qodana.yaml is wrong - $rule contradicts itself")
        }
    }
}

fun DependencyAnalysisConfig.LicenseOverride.toLicense() = (Detector.getLicenseByKey(key) ?: License())
    .let {
        // Whether the lookup fails or finds an undetected license, the key is registered and a new
        // License carrying the override's url is returned.
        if (!it.isDetected) {
            Detector.addLicense(License(key))
            License(key = key, url = url)
        } else {
            if (url == null)
                it
            else
                it.copy(url = url)
        }
    }
