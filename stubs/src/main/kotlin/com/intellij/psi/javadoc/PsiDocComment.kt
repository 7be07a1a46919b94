// Stand-in for the host platform's doc comment element (`/** ... */`).
package com.intellij.psi.javadoc

import com.intellij.psi.PsiFile
import com.intellij.psi.PsiTextElement

class PsiDocComment(file: PsiFile, start: Int, end: Int) : PsiTextElement(file, file, start, end, "PsiDocComment")
