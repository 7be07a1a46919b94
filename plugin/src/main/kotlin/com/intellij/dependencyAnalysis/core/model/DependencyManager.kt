package com.intellij.dependencyAnalysis.core.model

/**
 * The package manager a dependency or module comes from. The constant names are written to and
 * read from the JSON reports.
 */
enum class DependencyManager {
  Maven,
  Gradle,
  Java,
  npm,
  PyPi,
  GoLang,
  Unknown;

  /** True for the JVM build systems and plain JVM modules. */
  fun isJava(): Boolean = this == Maven || this == Gradle || this == Java
}
