// Stand-in for the host platform's Project, its helpers and project services.
package com.intellij.openapi.project

import com.intellij.openapi.Disposable
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.roots.ModuleRootManager
import java.nio.file.Paths

class Project(val name: String, val basePath: String?) : UserDataHolderBase(), Disposable {
  private val services = HashMap<Class<*>, Any>()

  /** One instance per project: a constructor taking the project, else the no-arg one. */
  @Suppress("UNCHECKED_CAST")
  fun <T : Any> getService(serviceClass: Class<T>): T = synchronized(services) {
    services[serviceClass]?.let { return it as T }
    // Any class with a fitting constructor becomes a service here; the platform serves only
    // registered or @Service classes.
    val instance = serviceClass.constructors.firstOrNull { it.parameterTypes.contentEquals(arrayOf(Project::class.java)) }
                     ?.newInstance(this) ?: serviceClass.getDeclaredConstructor().newInstance()
    services[serviceClass] = instance
    instance as T
  }

  override fun dispose() {
    synchronized(services) { services.values.filterIsInstance<Disposable>().forEach { it.dispose() } }
  }
}

val Project.modules: List<Module>
  get() = ModuleManager.getInstance(this).modules

object ProjectUtil {
  @JvmStatic
  fun guessProjectDir(project: Project): VirtualFile? =
    project.basePath?.let { VirtualFileManager.getInstance().findFileByNioPath(Paths.get(it)) }

  @JvmStatic
  fun guessModuleDir(module: Module): VirtualFile? =
    ModuleRootManager.getInstance(module).contentRoots.firstOrNull()
    ?: VirtualFileManager.getInstance().findFileByNioPath(module.moduleNioFile.parent)

  @JvmStatic
  fun getModules(project: Project): List<Module> = project.modules
}

fun Module.guessModuleDir(): VirtualFile? = ProjectUtil.guessModuleDir(this)
