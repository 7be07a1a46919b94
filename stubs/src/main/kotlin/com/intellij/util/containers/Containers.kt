// Stand-in for the host platform's collection helpers.
package com.intellij.util.containers

fun <T> MutableCollection<T>.addIfNotNull(element: T?) {
  if (element != null) add(element)
}

fun <T> Collection<T>.toArray(array: Array<T>): Array<T> =
  java.util.Arrays.copyOf(array, size).also { a -> forEachIndexed { i, e -> a[i] = e } }
