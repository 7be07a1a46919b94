// Stand-in for the host's external-system data tree (what a Gradle import fills).
package com.intellij.openapi.externalSystem.model

import com.intellij.openapi.externalSystem.model.project.ModuleData
import com.intellij.openapi.externalSystem.model.project.ProjectData

data class ProjectSystemId(val id: String)

class Key<T>(val dataType: String) {
  override fun toString() = dataType
}

object ProjectKeys {
  @JvmField val PROJECT = Key<ProjectData>("PROJECT")
  @JvmField val MODULE = Key<ModuleData>("MODULE")
}

class DataNode<T : Any>(val key: Key<T>, val data: T, val parent: DataNode<*>?) {
  val children: MutableList<DataNode<*>> = mutableListOf()

  fun <C : Any> createChild(key: Key<C>, data: C): DataNode<C> = DataNode(key, data, this).also { children.add(it) }

  /** This node when it has [key], else the nearest ancestor with it. */
  @Suppress("UNCHECKED_CAST")
  fun <K : Any> getDataNode(key: Key<K>): DataNode<K>? =
    generateSequence<DataNode<*>>(this) { it.parent }.firstOrNull { it.key == key } as DataNode<K>?
}
