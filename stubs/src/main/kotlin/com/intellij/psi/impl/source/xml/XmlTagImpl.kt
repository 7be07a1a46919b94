// Stand-in for the host platform's XML PSI: a small scanner keeping offsets. A tag (`XmlTag:NAME`) has as children its
// name token, its attributes (text `name="value"`), its child tags and its non-blank text; comments, `<?...?>` and `<!...>` are skipped.
package com.intellij.psi.impl.source.xml

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiTextElement

class XmlTagValue(val text: String)

class XmlTagImpl internal constructor(file: PsiFile, parent: PsiElement, start: Int, val name: String) :
  PsiTextElement(file, parent, start, start, "XmlTag:$name") {
  internal var valueStart = start
  internal var valueEnd = start

  /** The raw text between the start and the end tag. */
  val value: XmlTagValue get() = XmlTagValue(containingFile.text.substring(valueStart, valueEnd))
}

class XmlFileImpl(project: Project, virtualFile: VirtualFile, text: String) : PsiFile(project, virtualFile, text) {
  override fun parse(): List<PsiElement> {
    val s = text
    val top = ArrayList<PsiElement>()
    val open = ArrayList<XmlTagImpl>()
    fun past(end: String, from: Int) = s.indexOf(end, from).let { if (it < 0) s.length else it + end.length }
    fun nameEnd(from: Int): Int {
      var j = from
      while (j < s.length && !s[j].isWhitespace() && s[j] !in "<>/=") j++
      return j
    }
    fun skipSpace(from: Int): Int {
      var j = from
      while (j < s.length && s[j].isWhitespace()) j++
      return j
    }
    var i = 0
    while (i < s.length) {
      val lt = s.indexOf('<', i).let { if (it < 0) s.length else it }
      open.lastOrNull()?.let { if (s.substring(i, lt).isNotBlank()) it.kids += PsiTextElement(this, it, i, lt, "XmlText") }
      if (lt == s.length) break
      i = when {
        s.startsWith("<!--", lt) -> past("-->", lt + 4)
        s.startsWith("<![CDATA[", lt) -> past("]]>", lt).also { e -> open.lastOrNull()?.let { it.kids += PsiTextElement(this, it, lt, e, "XmlText") } }
        s.startsWith("<?", lt) || s.startsWith("<!", lt) -> past(">", lt)
        s.startsWith("</", lt) -> {
          val name = s.substring(lt + 2, nameEnd(lt + 2))
          val end = past(">", lt)
          val at = open.indexOfLast { it.name == name }
          if (at >= 0) {
            // Tags left open inside the closed one end where the end tag starts.
            while (open.size > at) open.removeLast().let { it.valueEnd = lt; it.end = if (open.size == at) end else lt }
          }
          end
        }
        else -> {
          val ne = nameEnd(lt + 1)
          if (ne == lt + 1) lt + 1 else {
            val parent = open.lastOrNull()
            val tag = XmlTagImpl(this, parent ?: this, lt, s.substring(lt + 1, ne))
            // A tag's children here leave gaps: brackets, "=", whitespace and end tags belong to
            // no element. In the platform's XML PSI, every character of the file lies in some
            // leaf.
            tag.kids += PsiTextElement(this, tag, lt + 1, ne, "XmlToken:XML_NAME")
            var j = skipSpace(ne)
            while (j < s.length && s[j] != '>' && !s.startsWith("/>", j)) {
              val an = nameEnd(j).coerceAtLeast(j + 1)
              var k = skipSpace(an)
              if (k < s.length && s[k] == '=') {
                k = skipSpace(k + 1)
                k = if (k < s.length && (s[k] == '"' || s[k] == '\'')) s.indexOf(s[k], k + 1).let { if (it < 0) s.length else it + 1 }
                else nameEnd(k)
              } else k = an
              // An attribute is one leaf here, with no children. The platform's XmlAttribute holds
              // its name, "=" and value as child elements.
              tag.kids += PsiTextElement(this, tag, j, k, "XmlAttribute:${s.substring(j, an)}")
              j = skipSpace(k)
            }
            (parent?.kids ?: top) += tag
            if (s.startsWith("/>", j)) {
              tag.end = j + 2
              j + 2
            } else {
              tag.valueStart = (j + 1).coerceAtMost(s.length)
              open += tag
              tag.valueStart
            }
          }
        }
      }
    }
    open.forEach { it.valueEnd = s.length; it.end = s.length }
    return top
  }
}
