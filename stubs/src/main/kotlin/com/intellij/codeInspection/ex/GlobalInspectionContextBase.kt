// Stand-in for the host platform's global inspection run over one project, and the fingerprint user-data key.
package com.intellij.codeInspection.ex

import com.intellij.codeInspection.GlobalInspectionContext
import com.intellij.codeInspection.GlobalInspectionTool
import com.intellij.codeInspection.reference.RefManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement

val FINGERPRINT_DATA = Key.create<Map<String, String>>("FINGERPRINT_DATA")

class GlobalInspectionContextBase(val project: Project) : GlobalInspectionContext {
  override val refManager = RefManager(project)

  /** True for a file or folder under the project's base path. */
  @Suppress("UNUSED_PARAMETER")
  fun isToCheckFile(file: PsiElement?, tool: GlobalInspectionTool): Boolean {
    val path = (if (file is PsiDirectory) file.virtualFile else file?.containingFile?.virtualFile)?.path ?: return false
    val base = project.basePath?.replace('\\', '/')?.trimEnd('/') ?: return false
    return path == base || path.startsWith("$base/")
  }
}
