/*
 * Base wrapper for dependency processing that forwards decorate to an optional inner
 * ProcessingDependency and returns an empty list when none is given.
 */
package com.intellij.dependencyAnalysis.jvm

import com.intellij.dependencyAnalysis.core.model.Dependency
import com.intellij.dependencyAnalysis.core.model.ProcessingDependency
import com.intellij.openapi.module.Module

abstract class Collector<T>(
  private val collector: ProcessingDependency<T>? = null
) : ProcessingDependency<T> {
  override suspend fun decorate(module: Module, dependencies: List<T>): List<Dependency> {
    return collector?.decorate(module, dependencies) ?: emptyList()
  }
}
