package com.intellij.dependencyAnalysis.core.export

/**
 * T is one exported row; D is the input that convertData turns into rows.
 */
interface Export<T, D> {

  val typeName: String

  val data: List<T>

  fun createDocument(): String

  fun convertData(data: D): List<T>

  val excludedDependencies: Set<String>

}
