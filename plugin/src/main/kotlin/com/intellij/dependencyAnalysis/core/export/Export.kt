package com.intellij.dependencyAnalysis.core.export

import java.io.Writer

interface Export<T, D> {

  val data: List<T>

  val excludedDependencies: Set<String>

  /**
   * Turns the source D into the exported rows T.
   */
  fun convertData(data: D): List<T>

  /**
   * Writes the finished document to the given writer.
   */
  fun serializeAsDocument(writer: Writer)

  abstract val typeName: String
}
