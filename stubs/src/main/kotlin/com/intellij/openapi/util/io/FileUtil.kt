// Stand-in for the host platform's file utilities.
package com.intellij.openapi.util.io

import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

object FileUtil {
  @JvmStatic
  fun createTempFile(dir: File, prefix: String, suffix: String, create: Boolean, deleteOnExit: Boolean): File {
    dir.mkdirs()
    // A prefix under three characters throws here; the platform pads it.
    val file = File.createTempFile(prefix, suffix, dir)
    if (!create) file.delete()
    if (deleteOnExit) file.deleteOnExit()
    return file
  }

  @JvmStatic
  fun delete(file: File): Boolean = file.deleteRecursively()
}

object NioFiles {
  @JvmStatic
  fun createDirectories(path: Path): Path = Files.createDirectories(path)
}

fun String.toNioPathOrNull(): Path? = try { Paths.get(this) } catch (e: java.nio.file.InvalidPathException) { null }
