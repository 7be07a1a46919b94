package com.intellij.dependencyAnalysis.core.model

import com.intellij.openapi.module.Module

/**
 * One step of collecting a module's dependencies: turns the module's raw entries (e.g. libraries)
 * into dependencies, usually by decorating what the step it wraps returns.
 */
interface ProcessingDependency<T> {
  suspend fun decorate(module: Module, dependencies: List<T>): List<Dependency>
}
