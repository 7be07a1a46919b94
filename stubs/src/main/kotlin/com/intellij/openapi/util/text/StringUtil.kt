// Stand-in for the host platform's string utilities.
package com.intellij.openapi.util.text

object StringUtil {
  /** Compares versions part by part (split at '.', '-', '_'): numbers numerically, other parts as text; a missing part is smaller. */
  @JvmStatic
  fun compareVersionNumbers(v1: String?, v2: String?): Int {
    if (v1 == null || v2 == null) return compareValues(v1, v2)
    val a = v1.split('.', '-', '_')
    val b = v2.split('.', '-', '_')
    for (i in 0 until minOf(a.size, b.size)) {
      val x = a[i].toBigIntegerOrNull()
      val y = b[i].toBigIntegerOrNull()
      val c = if (x != null && y != null) x.compareTo(y) else a[i].compareTo(b[i])
      if (c != 0) return c.coerceIn(-1, 1)
    }
    return a.size.compareTo(b.size)
  }
}
