package com.intellij.dependencyAnalysis.core.model

import com.intellij.openapi.module.Module
import com.intellij.psi.PsiFile
import com.jetbrains.themis.License

/**
 * What the analysis found for one module. The IDE objects ([module], [buildFile], the declarations)
 * and the fields only the SPDX export reads (supplier, checksum, download location) are transient,
 * so they stay out of JSON.
 */
data class ModuleMetadata(
  @Transient val module: Module,
  val name: String,
  val path: String,
  var licenses: List<License>,
  var dependencies: List<Dependency>,
  var version: String? = null,
  @Transient var supplier: Supplier = Supplier(),
  var homepageUrl: String? = null,
  @Transient val declaredDependency: List<DependencyDeclaration> = emptyList(),
  @Transient val buildFile: PsiFile? = null,
  @Transient var checkSum: Checksum? = null,
  @Transient var downloadLocation: String? = null,
) {
  /**
   * True when the dependencies come from a package manager that keeps a whole project in one IDE
   * module (npm, PyPI, Go).
   */
  fun isSingleModuleLang(): Boolean =
    dependencies.any { it.type == DependencyManager.npm || it.type == DependencyManager.PyPi || it.type == DependencyManager.GoLang }
}
