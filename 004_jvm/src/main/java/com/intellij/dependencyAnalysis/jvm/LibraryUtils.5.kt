package com.intellij.dependencyAnalysis.jvm

import com.intellij.dependencyAnalysis.core.model.CacheWrapper
import com.intellij.dependencyAnalysis.core.utils.getNoneLicense
import com.intellij.dependencyAnalysis.core.utils.relative
import com.intellij.openapi.application.readActionUndispatched
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.findPsiFile
import com.intellij.openapi.vfs.readText
import com.intellij.psi.PsiFile
import com.intellij.psi.javadoc.PsiDocComment
import com.intellij.psi.util.PsiTreeUtil
import com.jetbrains.themis.Detector
import com.jetbrains.themis.License
import com.jetbrains.themis.areDetected
import java.nio.file.Path

/**
 * The whole name must match, ignoring case, so both spellings with any suffix count (LICENSE.txt,
 * licence-MIT), but a name that only contains the word does not.
 */
private val licensePattern = """(LICENSE.*|LICENCE.*)?""".toRegex(RegexOption.IGNORE_CASE)

private suspend fun checkSourceFileContainsLicense(
  folder: VirtualFile,
  projectPath: Path,
  project: Project
): List<License>? {
  val psiFile: PsiFile = readActionUndispatched { folder.findPsiFile(project) } ?: return null
  val folderRelativePath: String = relative(projectPath.toString(), folder.path)
  val fileName: String = folder.name

  return when {
    fileName.endsWith(".java") || fileName.endsWith(".kt") -> {
      getLicenseFromHeader(psiFile, folder.path).takeIf { licenses: List<License> ->
        licenses.areDetected()
      }
    }

    licensePattern.matches(fileName) -> {
      val fileContent: String? = folder.readText()
      val licenses: List<License> = if (fileContent == null) {
        getNoneLicense()
      }
      else {
        val absolutePath: String = folder.path
        // Detection results are shared across files with identical license text
        val unknownLicense: List<License> =
          CacheWrapper.mapCacheLicense.getOrPut(fileContent) { Detector.detectLicenses(fileContent, absolutePath) }
        // Cached results are shared by every file with the same text, so each result is copied
        // with this file's path and its own empty dependency set.
        unknownLicense.map { license: License ->
          license.copy(relativeFile = absolutePath, dependencies = mutableSetOf())
        }
      }

      // An undetected result becomes null, the same value as an unsupported file type.
      licenses.takeIf { list: List<License> ->
        list.areDetected()
      }
    }

    else -> null
  }
}

private suspend fun getLicenseFromHeader(psiFile: PsiFile, path: String? = null): List<License> {
  val licenseItem: String =
    getHeader(psiFile) ?: return getNoneLicense()
  val unknownLicense: List<License> =
    CacheWrapper.mapCacheLicense.getOrPut(licenseItem) { Detector.detectLicenses(licenseItem, path) }

  // Without a path, the relativeFile stored in the cache is kept.
  return if (path != null) {
    unknownLicense.map { license: License -> license.copy(relativeFile = path, dependencies = mutableSetOf()) }
  }
  else {
    unknownLicense.map { license: License -> license.copy(dependencies = mutableSetOf()) }
  }
}

// Uses the first doc comment of the file, or else the header extracted from the whole file text
private suspend fun getHeader(psiFile: PsiFile): String = readActionUndispatched {
  // Only a doc comment that is a direct child of the file counts, not one nested in a class.
  when (val docComment = PsiTreeUtil.getChildOfType(psiFile, PsiDocComment::class.java)) {
    null -> psiFile.text.getHeader()
    else -> docComment.text
  }
}
