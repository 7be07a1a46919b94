// Stand-in for the host platform's inspection API: tools, problem descriptors, their manager and the problem collector.
package com.intellij.codeInspection

import com.intellij.analysis.AnalysisScope
import com.intellij.codeInsight.daemon.impl.HighlightInfo
import com.intellij.codeInspection.options.OptPane
import com.intellij.codeInspection.options.OptionController
import com.intellij.codeInspection.reference.RefEntity
import com.intellij.codeInspection.reference.RefManager
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import java.util.Collections

enum class ProblemHighlightType { WARNING, ERROR }

/** A problem on [element] (then [rangeInElement] is relative to it), on a [module], or on the whole project (neither). */
class ProblemDescriptor(
  val message: String,
  val element: PsiElement?,
  val rangeInElement: TextRange?,
  val highlightType: ProblemHighlightType,
  val module: Module? = null,
) : UserDataHolderBase() {
  val file: PsiFile? get() = element?.containingFile

  /** The range in [file]. */
  val range: TextRange?
    get() = element?.textRange?.let { r -> rangeInElement?.let { TextRange(r.startOffset + it.startOffset, r.startOffset + it.endOffset) } ?: r }

  /** 1-based line of the range start in [file]; 0 when the problem has no file. */
  val line: Int
    get() {
      val text = file?.text ?: return 0
      val offset = range!!.startOffset.coerceIn(0, text.length)
      return 1 + (0 until offset).count { text[it] == '\n' }
    }

  /** `path:line: LEVEL: message`, `module NAME: LEVEL: message` or `project: LEVEL: message`. */
  override fun toString() =
    (file?.let { "${it.virtualFile.path}:$line" } ?: module?.let { "module ${it.name}" } ?: "project") + ": $highlightType: $message"

  companion object {
    @JvmField
    val EMPTY_ARRAY: Array<ProblemDescriptor> = arrayOf()
  }
}

class InspectionManager {
  /** A problem of [module], or of the whole project when it is null. */
  fun createProblemDescriptor(message: String, module: Module? = null) =
    ProblemDescriptor(message, null, null, ProblemHighlightType.WARNING, module)

  @Suppress("UNUSED_PARAMETER")
  fun createProblemDescriptor(element: PsiElement, rangeInElement: TextRange, message: String,
                              highlightType: ProblemHighlightType, isOnTheFly: Boolean) =
    ProblemDescriptor(message, element, rangeInElement, highlightType)

  /** A problem on the whole [element]. */
  @Suppress("UNUSED_PARAMETER")
  fun createProblemDescriptor(element: PsiElement, message: String, fix: Any?, highlightType: ProblemHighlightType,
                              isOnTheFly: Boolean, isAfterEndOfLine: Boolean) =
    ProblemDescriptor(message, element, null, highlightType)

  companion object {
    @JvmStatic
    fun getInstance(project: Project): InspectionManager = project.getService(InspectionManager::class.java)
  }
}

/** Collects the problems a global inspection reports. */
class ProblemDescriptionsProcessor {
  val problems: MutableList<ProblemDescriptor> = Collections.synchronizedList(mutableListOf())

  fun addProblemElement(refEntity: RefEntity?, vararg descriptors: ProblemDescriptor) {
    problems += descriptors
  }
}

interface GlobalInspectionContext {
  val refManager: RefManager
}

abstract class GlobalInspectionTool {
  open fun isGraphNeeded(): Boolean = true
  open fun isReadActionNeeded(): Boolean = true
  open fun getSharedLocalInspectionTool(): LocalInspectionTool? = null
  open fun getStaticDescription(): String? = null
  open fun getOptionsPane(): OptPane = OptPane.pane()

  /** Reads and writes this tool's public fields by option name. */
  open fun getOptionController(): OptionController = OptionController.fieldsOf(this)

  abstract fun runInspection(scope: AnalysisScope, manager: InspectionManager, globalContext: GlobalInspectionContext,
                             problemDescriptionsProcessor: ProblemDescriptionsProcessor)
}

abstract class LocalInspectionTool {
  /** The problems found in [file], or null for none. */
  open fun checkFile(file: PsiFile, manager: InspectionManager, isOnTheFly: Boolean): Array<ProblemDescriptor>? = null
}

object GlobalInspectionUtil {
  /** Reports [info] as a problem at [range] (relative to [element]). */
  @JvmStatic
  @Suppress("UNUSED_PARAMETER")
  fun createProblem(element: PsiElement, info: HighlightInfo, range: TextRange, problemGroup: Any?, manager: InspectionManager,
                    problemDescriptionsProcessor: ProblemDescriptionsProcessor, globalContext: GlobalInspectionContext) {
    val descriptor = manager.createProblemDescriptor(element, range, info.description.orEmpty(),
                                                     ProblemHighlightType.valueOf(info.type.name), false)
    problemDescriptionsProcessor.addProblemElement(null, descriptor)
  }
}
