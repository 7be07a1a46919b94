// Stand-in for the host platform's PSI: elements with text offsets, files (XML or plain text), directories and their managers.
package com.intellij.psi

import com.intellij.lang.Language
import com.intellij.lang.xml.XMLLanguage
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.readText
import com.intellij.psi.impl.source.xml.XmlFileImpl
import com.intellij.psi.javadoc.PsiDocComment
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

abstract class PsiElement {
  abstract val project: Project
  abstract val containingFile: PsiFile?
  abstract val parent: PsiElement
  abstract val textRange: TextRange
  open val children: Array<PsiElement> get() = emptyArray()
  open val text: String get() = containingFile!!.text.substring(textRange.startOffset, textRange.endOffset)

  fun textMatches(text: CharSequence): Boolean = this.text == text.toString()
}

/** A piece [start]..[end] of [containingFile]; [toString] names its kind (e.g. `XmlTag:dependency`). */
open class PsiTextElement(
  override val containingFile: PsiFile, override val parent: PsiElement, private val start: Int, internal var end: Int, private val kind: String,
) : PsiElement() {
  internal val kids = ArrayList<PsiElement>()
  override val project: Project get() = containingFile.project
  override val textRange: TextRange get() = TextRange(start, end)
  override val children: Array<PsiElement> get() = kids.toTypedArray()
  override fun toString() = kind
}

abstract class PsiFile(override val project: Project, val virtualFile: VirtualFile, override val text: String) : PsiElement() {
  private val parsed by lazy { parse() }
  val name: String get() = virtualFile.name
  override val containingFile: PsiFile get() = this
  /**
   * For a file with no folder, such as one from PsiFileFactory, this throws here; the platform
   * gives null.
   */
  override val parent: PsiElement get() = PsiDirectory(project, virtualFile.parent)
  override val textRange: TextRange get() = TextRange(0, text.length)
  override val children: Array<PsiElement> get() = parsed.toTypedArray()
  protected abstract fun parse(): List<PsiElement>
  override fun toString() = "PsiFile:$name"
}

/** Any non-XML file: its children are the doc comments (`/** */`) before the first line of code. */
class PsiPlainTextFile(project: Project, virtualFile: VirtualFile, text: String) : PsiFile(project, virtualFile, text) {
  override fun parse(): List<PsiElement> {
    val docs = ArrayList<PsiElement>()
    var i = 0
    while (true) {
      while (i < text.length && text[i].isWhitespace()) i++
      i = when {
        text.startsWith("//", i) -> text.indexOf('\n', i).let { if (it < 0) text.length else it }
        text.startsWith("/*", i) -> {
          val end = text.indexOf("*/", i + 2).takeIf { it >= 0 }?.plus(2) ?: return docs
          if (text.startsWith("/**", i) && end - i > 4) docs += PsiDocComment(this, i, end)
          end
        }
        else -> return docs
      }
    }
  }
}

class PsiDirectory(override val project: Project, val virtualFile: VirtualFile) : PsiElement() {
  override val containingFile: PsiFile? get() = null
  override val parent: PsiElement get() = PsiDirectory(project, virtualFile.parent)
  override val textRange: TextRange get() = TextRange(0, 0)
  override val text: String get() = ""
  override fun toString() = "PsiDirectory:${virtualFile.path}"
}

private val XML_EXTENSIONS = setOf("xml", "iml", "pom", "xsd", "xsl", "ipr", "iws")

private fun newPsiFile(project: Project, file: VirtualFile, text: String, language: Language?): PsiFile =
  if (language is XMLLanguage || language == null && file.name.substringAfterLast('.').lowercase() in XML_EXTENSIONS)
    XmlFileImpl(project, file, text)
  else PsiPlainTextFile(project, file, text)

class PsiManager(private val project: Project) {
  private val files = ConcurrentHashMap<VirtualFile, PsiFile>()

  /** The same PsiFile while the file's text stays the same; null for directories and unreadable files. */
  fun findFile(file: VirtualFile): PsiFile? {
    if (file.isDirectory) return null
    val text = try { file.readText() } catch (e: IOException) { return null }
    // A change in the file's text makes a new PsiFile here; the platform keeps one PsiFile per
    // file and reparses it.
    return files[file]?.takeIf { it.text == text } ?: newPsiFile(project, file, text, null).also { files[file] = it }
  }

  fun findDirectory(file: VirtualFile): PsiDirectory? = if (file.isDirectory) PsiDirectory(project, file) else null

  companion object {
    @JvmStatic
    fun getInstance(project: Project): PsiManager = project.getService(PsiManager::class.java)
  }
}

/** A file that lives only in memory. */
private class TextVirtualFile(override val name: String, private val text: String) : VirtualFile() {
  override val path: String get() = name
  override val isDirectory: Boolean get() = false
  override val isValid: Boolean get() = true
  override val parent: VirtualFile get() = throw NullPointerException("$name has no parent")
  override val children: Array<VirtualFile> get() = emptyArray()
  override fun contentsToByteArray(): ByteArray = text.toByteArray()
  override fun toNioPath() = throw UnsupportedOperationException("$name exists only in memory")
}

class PsiFileFactory(private val project: Project) {
  fun createFileFromText(name: String, language: Language, text: CharSequence): PsiFile =
    newPsiFile(project, TextVirtualFile(name, text.toString()), text.toString(), language)

  companion object {
    @JvmStatic
    fun getInstance(project: Project): PsiFileFactory = project.getService(PsiFileFactory::class.java)
  }
}
