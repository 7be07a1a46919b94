// Stand-in for the host platform's virtual file system: files on the local disk and entries inside jar files.
package com.intellij.openapi.vfs

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipFile

abstract class VirtualFile {
  abstract val name: String
  /** Local files: the absolute path with '/'; jar entries: `/x/a.jar!/META-INF/LICENSE`, the jar root `/x/a.jar!/`. */
  abstract val path: String
  abstract val isDirectory: Boolean
  abstract val isValid: Boolean
  /** Not null: the host's Java API gives it as a platform type and callers dereference it; a root has none. */
  abstract val parent: VirtualFile
  abstract val children: Array<VirtualFile>
  abstract fun contentsToByteArray(): ByteArray
  abstract fun toNioPath(): Path

  val nameWithoutExtension: String get() = name.substringBeforeLast('.')
  val inputStream: InputStream get() = ByteArrayInputStream(contentsToByteArray())

  fun findChild(name: String): VirtualFile? = children.firstOrNull { it.name == name }

  /**
   * Files are equal by class and path here, and each lookup builds a new object; on the platform
   * one file is one object.
   */
  override fun equals(other: Any?) = other is VirtualFile && other.javaClass == javaClass && other.path == path
  override fun hashCode() = path.hashCode()
  override fun toString() = path
}

private class LocalVirtualFile(private val file: Path) : VirtualFile() {
  override val name: String get() = file.fileName?.toString() ?: file.toString()
  override val path: String get() = file.toString().replace(File.separatorChar, '/')
  override val isDirectory: Boolean get() = Files.isDirectory(file)
  override val isValid: Boolean get() = Files.exists(file)
  override val parent: VirtualFile get() = LocalVirtualFile(file.parent ?: throw NullPointerException("$path has no parent"))
  override val children: Array<VirtualFile>
    get() = if (!isDirectory) emptyArray()
    else Files.list(file).use { s -> s.sorted().map<VirtualFile> { LocalVirtualFile(it) }.toList().toTypedArray() }

  override fun contentsToByteArray(): ByteArray = Files.readAllBytes(file)
  override fun toNioPath(): Path = file
}

/** The entries of one jar file: every file and (explicit or implied) folder, "" is the root. */
private class JarData(val jar: Path) {
  val files = HashSet<String>()
  val dirs = HashSet<String>().apply { add("") }

  init {
    ZipFile(jar.toFile()).use { zip ->
      for (e in zip.entries()) {
        val entry = e.name.trimEnd('/')
        if (e.isDirectory) dirs.add(entry) else files.add(entry)
        var p = entry.substringBeforeLast('/', "")
        while (p.isNotEmpty() && dirs.add(p)) p = p.substringBeforeLast('/', "")
      }
    }
  }
}

private class JarVirtualFile(val data: JarData, private val entry: String) : VirtualFile() {
  override val name: String get() = if (entry.isEmpty()) data.jar.fileName.toString() else entry.substringAfterLast('/')
  override val path: String get() = data.jar.toString().replace(File.separatorChar, '/') + "!/" + entry
  override val isDirectory: Boolean get() = entry in data.dirs
  override val isValid: Boolean get() = Files.isRegularFile(data.jar)
  override val parent: VirtualFile
    get() = if (entry.isEmpty()) throw NullPointerException("$path has no parent") else JarVirtualFile(data, entry.substringBeforeLast('/', ""))
  override val children: Array<VirtualFile>
    get() {
      if (!isDirectory) return emptyArray()
      val prefix = if (entry.isEmpty()) "" else "$entry/"
      return (data.dirs + data.files)
        .filter { it.isNotEmpty() && it.startsWith(prefix) && '/' !in it.substring(prefix.length) }
        .sorted().map { JarVirtualFile(data, it) }.toTypedArray()
    }

  override fun contentsToByteArray(): ByteArray = ZipFile(data.jar.toFile()).use { zip ->
    val e = zip.getEntry(entry) ?: throw java.io.FileNotFoundException(path)
    zip.getInputStream(e).use { it.readBytes() }
  }

  override fun toNioPath(): Path = throw UnsupportedOperationException("$path is inside a jar")
}

class VirtualFileManager {
  fun findFileByNioPath(path: Path): VirtualFile? {
    val abs = path.toAbsolutePath().normalize()
    return if (Files.exists(abs)) LocalVirtualFile(abs) else null
  }

  companion object {
    private val instance = VirtualFileManager()
    @JvmStatic
    fun getInstance() = instance
  }
}

class LocalFileSystem {
  fun refreshAndFindFileByIoFile(file: File): VirtualFile? = VirtualFileManager.getInstance().findFileByNioPath(file.toPath())

  companion object {
    private val instance = LocalFileSystem()
    @JvmStatic
    fun getInstance() = instance
  }
}

class JarFileSystem {
  /**
   * Each jar is read once per path and kept, so later changes to it go unseen; the platform
   * refreshes jar contents.
   */
  private val jars = ConcurrentHashMap<Path, JarData>()

  /** The root of the jar whose local file is [file], or null when it is no readable jar. */
  fun getJarRootForLocalFile(file: VirtualFile): VirtualFile? = jarRoot(Paths.get(file.path))

  /** A path like `/x/a.jar!/META-INF/LICENSE`. */
  fun findFileByPath(path: String): VirtualFile? {
    val data = jarRoot(Paths.get(path.substringBefore("!/")))?.data ?: return null
    val entry = path.substringAfter("!/").trim('/')
    return if (entry in data.dirs || entry in data.files) JarVirtualFile(data, entry) else null
  }

  private fun jarRoot(jar: Path): JarVirtualFile? {
    val abs = jar.toAbsolutePath().normalize()
    if (!Files.isRegularFile(abs)) return null
    val data = try { jars.getOrPut(abs) { JarData(abs) } } catch (e: java.io.IOException) { return null }
    return JarVirtualFile(data, "")
  }

  companion object {
    private val instance = JarFileSystem()
    @JvmStatic
    fun getInstance() = instance
  }
}

object VfsUtilCore {
  @JvmStatic
  fun loadText(file: VirtualFile): String = file.readText()
}

object VirtualFileUtil {
  @JvmStatic
  fun readText(file: VirtualFile): String = file.readText()
}

/**
 * Always decodes UTF-8 here; the platform uses the file's own charset, which may differ.
 */
fun VirtualFile.readText(): String = String(contentsToByteArray(), Charsets.UTF_8)

fun VirtualFile.findPsiFile(project: Project): PsiFile? = PsiManager.getInstance(project).findFile(this)
