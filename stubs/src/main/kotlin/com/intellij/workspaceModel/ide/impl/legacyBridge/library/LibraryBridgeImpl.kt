// Stand-in for the host platform's library implementation, filled by the project import.
package com.intellij.workspaceModel.ide.impl.legacyBridge.library

import com.intellij.openapi.roots.OrderRootType
import com.intellij.openapi.roots.libraries.Library
import com.intellij.openapi.vfs.VirtualFile

/** [properties]: e.g. the Maven coordinates of a repository library. */
class LibraryBridgeImpl(override val name: String?, val properties: Any?) : Library {
  val classRoots: MutableList<VirtualFile> = mutableListOf()
  val sourceRoots: MutableList<VirtualFile> = mutableListOf()

  override val presentableName: String get() = name ?: "<unnamed>"

  override fun getFiles(rootType: OrderRootType): Array<VirtualFile> =
    (if (rootType == OrderRootType.SOURCES) sourceRoots else classRoots).toTypedArray()

  override fun toString() = "Library: $presentableName"
}
