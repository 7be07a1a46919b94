package com.intellij.dependencyAnalysis.core.export

fun adaptToSpdxId(input: String): String {
  val replaced = input.replace(Regex("[^a-zA-Z0-9.-]"), "-").trim('-')
  return "SPDXRef-$replaced"
}
