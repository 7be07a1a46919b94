// Stand-in for the host platform's highlighting info and the user-data helper of problem descriptors.
package com.intellij.codeInsight.daemon.impl

import com.intellij.codeInspection.ProblemDescriptor

enum class HighlightInfoType { WARNING, ERROR }

class HighlightInfo(val type: HighlightInfoType, val startOffset: Int, val endOffset: Int, val description: String?) {
  class Builder(private val type: HighlightInfoType) {
    private var start = 0
    private var end = 0
    private var description: String? = null

    fun range(startOffset: Int, endOffset: Int) = apply { start = startOffset; end = endOffset }
    fun descriptionAndTooltip(text: String) = apply { description = text }
    fun create() = HighlightInfo(type, start, end, description)
  }

  companion object {
    @JvmStatic
    fun newHighlightInfo(type: HighlightInfoType) = Builder(type)
  }
}

/** Runs [block] on this descriptor (e.g. to put user data) and returns it. */
fun ProblemDescriptor.withUserData(block: ProblemDescriptor.() -> Unit): ProblemDescriptor = apply(block)
