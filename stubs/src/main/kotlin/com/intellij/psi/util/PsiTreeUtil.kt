// Stand-in for the host platform's PSI tree helpers.
package com.intellij.psi.util

import com.intellij.psi.PsiElement

object PsiTreeUtil {
  @JvmStatic
  fun <T : PsiElement> getChildOfType(element: PsiElement?, aClass: Class<T>): T? =
    element?.children?.firstOrNull { aClass.isInstance(it) }?.let(aClass::cast)
}
