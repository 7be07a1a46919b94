package com.intellij.dependencyAnalysis.core.export

fun String.adaptToSpdxId(): String {
  val replaced = replace(Regex("[^a-zA-Z0-9.-]"), "-").trim('-')
  return "SPDXRef-$replaced"
}
