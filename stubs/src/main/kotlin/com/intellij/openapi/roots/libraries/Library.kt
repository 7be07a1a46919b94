// Stand-in for the host platform's libraries.
package com.intellij.openapi.roots.libraries

import com.intellij.openapi.roots.OrderRootType
import com.intellij.openapi.vfs.VirtualFile

interface Library {
  val name: String?
  val presentableName: String
  fun getFiles(rootType: OrderRootType): Array<VirtualFile>
}
