package com.intellij.dependencyAnalysis.jvm

import com.intellij.analysis.AnalysisScope
import com.intellij.dependencyAnalysis.core.inspection.InspectionConfig
import com.intellij.dependencyAnalysis.core.model.Dependency
import com.intellij.dependencyAnalysis.core.model.DependencyDeclaration
import com.intellij.dependencyAnalysis.core.model.DependencyManager
import com.intellij.dependencyAnalysis.core.model.ModuleMetadata
import com.intellij.dependencyAnalysis.core.model.ProjectAnalyzer
import com.intellij.dependencyAnalysis.core.model.Supplier
import com.intellij.dependencyAnalysis.core.utils.getLicenseFromRootPath
import com.intellij.dependencyAnalysis.core.utils.path
import com.intellij.externalSystem.DependencyModifierService
import com.intellij.lang.xml.XMLLanguage
import com.intellij.openapi.application.readActionUndispatched
import com.intellij.openapi.components.service
import com.intellij.openapi.externalSystem.model.ProjectKeys
import com.intellij.openapi.externalSystem.model.project.ModuleData
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.project.guessModuleDir
import com.intellij.openapi.project.modules
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.roots.libraries.Library
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileFactory
import com.intellij.psi.PsiManager
import com.intellij.psi.impl.source.xml.XmlTagImpl
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.apache.maven.model.Model
import org.apache.maven.model.io.xpp3.MavenXpp3Reader
import org.jetbrains.idea.maven.project.MavenProjectsManager
import org.jetbrains.idea.packagesearch.api.PackageSearchApiClientService
import org.jetbrains.plugins.gradle.util.GradleUtil
import org.jetbrains.qodana.staticAnalysis.staticAnalysisDispatchers

/**
 * Implements ProjectAnalyzer for JVM modules. It checks whether a scope has libraries, finds each
 * module's build file, collects the dependencies declared in it, and assembles ModuleMetadata for
 * the whole scope.
 */
class JvmProjectAnalyzer : ProjectAnalyzer {

  override fun id(): String = "JVM"

  /**
   * In batch mode, returns true if any project module has libraries. Otherwise it checks only the
   * scope's module: first its own libraries, then whether a sibling "<name>.main" module exists. A
   * null scope module gives false.
   */
  override suspend fun exist(scope: AnalysisScope): Boolean {
    if (ProjectAnalyzer.isBatchMode.get()) {
      return scope.project.modules.any { getLibrary(it).isNotEmpty() }
    }

    val module = scope.module

    val library = module?.let { getLibrary(it) }
    if (!library.isNullOrEmpty()) return true

    // This fallback only tests that the ".main" module exists; it does not check that the module
    // has libraries.
    return scope.module?.let { it.containsLibraryInModuleMain() } ?: false
  }

  /**
   * These are the build file names typeConfigFile recognizes; typeConfigFile also accepts ".iml"
   * files. The getter builds a new list on every access.
   */
  override val buildFileNames: List<String> get() {
    return listOf("pom.xml",
                  "build.gradle",
                  "build.gradle.kts")
  }

  /**
   * ".iml" files count as build files because typeConfigFile maps them to Java rather than
   * Unknown. For example, "app.iml" gives true and "settings.gradle" gives false.
   */
  override fun isBuildFile(file: PsiFile): Boolean {
    return typeConfigFile(file.name) != DependencyManager.Unknown
  }

  /**
   * Tries three sources in order. First, a direct lookup of the pom, the Gradle script or the
   * module file. Second, the file that contains the first declared dependency. Third, a Gradle
   * build file in an ancestor module or an ancestor directory. Every PSI access runs inside a read
   * action.
   */
  override suspend fun getBuildPsiFile(module: Module): PsiFile? {
    readActionUndispatched { findPsiFile(module) }?.let { return it }

    // Passing a null file means only DependencyModifierService is consulted; the text-parsing
    // fallback is never reached here.
    val dependency = getDeclaredDependency(module, null).firstOrNull()
    val dependencyDeclaration = dependency?.psiDeclaration?.psiElement
    dependencyDeclaration?.run { readActionUndispatched { containingFile } }?.let { return it }

    return readActionUndispatched {
      getBuildFileGradleAncestor(module)
    }
  }

  /**
   * Must run inside a read action. The ancestor name drops the last dot segment, so "app.main"
   * becomes "app". If the ancestor module has no build file of its own, the method looks in the
   * parent of the ancestor's module directory, then one level higher, for a child whose name
   * contains "build.gradle". That match also covers "build.gradle.kts".
   */
  private fun getBuildFileGradleAncestor(module: Module): PsiFile? {
    val modules = module.project.modules
    val ancestorModuleName = module.name.substringBeforeLast(".")
    val ancestorModule = modules.find { it.name == ancestorModuleName } ?: return null

    val buildFileAncestor = findPsiFile(ancestorModule)
    if (buildFileAncestor != null) return buildFileAncestor

    val psiManager = PsiManager.getInstance(module.project)
    val ancestorPath = ancestorModule.guessModuleDir() ?: return null

    val ancestorModulePath = ancestorPath.parent ?: return null

    // Holds the first matching child of the parent directory, or null if none exists.
    val isGradleFilePresentAncestor = ancestorModulePath.children.firstOrNull {
      it.name.contains("build.gradle")
    }

    val ancestorBuildFile = isGradleFilePresentAncestor
                            ?: ancestorModulePath.parent.children.firstOrNull {
                              it.name.contains("build.gradle")
                            } ?: return null

    return psiManager.findFile(ancestorBuildFile)
  }

  /**
   * A Maven project takes precedence over a Gradle script when both are known. With neither, the
   * module's own file is resolved from its NIO path. Any step may yield null.
   */
  private fun findPsiFile(module: Module): PsiFile? {
    val gradleFile = GradleUtil.getGradleBuildScriptSource(module)

    val mavenProject = MavenProjectsManager.getInstance(module.project).findProject(module)

    val psiManager = PsiManager.getInstance(module.project)

    return if (mavenProject != null) {
      psiManager.findFile(mavenProject.file)
    }
    else if (gradleFile != null) {
      psiManager.findFile(gradleFile)
    }
    else {
      VirtualFileManager.getInstance().findFileByNioPath(module.moduleNioFile)?.let { psiManager.findFile(it) }
    }
  }


  /**
   * DependencyModifierService is the primary source. CancellationException is rethrown so that
   * coroutine cancellation still propagates. Any other failure is treated as "no declarations",
   * which lets the text-parsing fallback run.
   */
  override suspend fun getDeclaredDependency(module: Module, file: PsiFile?): List<DependencyDeclaration> {
    val declarations: List<DependencyDeclaration> = try {
      val dependencyModifierService = DependencyModifierService.getInstance(module.project)
      val declaredDependencies = readActionUndispatched { dependencyModifierService.declaredDependencies(module) }

      if (declaredDependencies.isEmpty()) {
        emptyList()
      }
      else {
        // All declarations are attributed to the file of the first declared dependency
        val psiFile = readActionUndispatched { declaredDependencies.getOrNull(0)?.getPsiElement()?.containingFile }

        if (psiFile == null) {
          emptyList()
        }
        else {
          declaredDependencies.map { declaration ->
            DependencyDeclaration(
              artifactId = declaration.coordinates.artifactId,
              version = declaration.coordinates.version,
              psiDeclaration = DependencyDeclaration.PsiDeclaration(declaration.getPsiElement(), null),
              psiFile = psiFile
            )
          }
        }
      }
    }
    catch (e: CancellationException) { throw e }
    catch (t: Throwable) {
      emptyList()
    }

    // Non-empty service results always win; the build file is parsed only when the service yields
    // nothing.
    if (declarations.isNotEmpty()) return declarations

    if ((file == null) || !isBuildFile(file)) return emptyList()

    return readActionUndispatched {
      Util.findDependency(file)
    }
  }

  /**
   * In batch mode, every project module contained in the scope is analyzed. Otherwise only
   * scope.module is analyzed, and it must be non-null. Modules run in chunks of numberOfCores:
   * each chunk launches one coroutine per module and joins them all before the next chunk starts,
   * which bounds parallelism.
   */
  override suspend fun analyze(scope: AnalysisScope): List<ModuleMetadata> {
    // A concurrent queue, because coroutines on the Default dispatcher add results in parallel.
    // The resulting order follows completion order, not module order.
    val modules = ConcurrentLinkedQueue<ModuleMetadata>()

    val analyzingModules = readActionUndispatched {
      if (ProjectAnalyzer.isBatchMode.get()) {
        scope.project.modules.filter { scope.containsModule(it) }
      }
      else {
        listOf(scope.module!!)
      }
    }

    // When package search is disabled, null is passed down and the decorator chain runs without
    // it.
    val packageSearchApi = if (InspectionConfig.PACKAGE_SEARCH_STATUS) service<PackageSearchApiClientService>() else null

    withContext(staticAnalysisDispatchers.Default) {
      analyzingModules.chunked(ProjectAnalyzer.numberOfCores).forEach { modulesList ->
        modulesList.map { module ->
          launch {
            // Test modules and modules without a path produce no metadata at all.
            if (module.isModuleTest()) return@launch
            val modulePath = module.path ?: return@launch

            LOG.info("${module.name} is analyzing")

            val buildFile = getBuildPsiFile(module)

            val path = modulePath.toString()
            val name = module.name
            val licenses = module.getLicenseFromRootPath()
            val dependency = extractModuleDependencies(module, packageSearchApi)
            val version = Util.getVersion(module)
            val supplier = Util.getSupplier(module)
            // The build file found above is passed in so that parsing can be used as a fallback
            // when the service returns nothing.
            val declaredDependency = getDeclaredDependency(module, buildFile)

            modules.add(ModuleMetadata(
              module = module,
              name = name,
              path = path,
              licenses = licenses,
              dependencies = dependency,
              version = version,
              supplier = supplier,
              declaredDependency = declaredDependency,
              buildFile = buildFile
            ))
          }
        }.joinAll()
      }
    }

    return modules.toList()
  }

  /**
   * A single object shared by all analyze coroutines. currentPsiFile is written by findDependency
   * and read by the Maven, Gradle and JPS parsers. Those parsers must therefore be reached only
   * through the synchronized findDependency, or they would attribute declarations to another
   * call's file.
   */
  object Util {
    private lateinit var currentPsiFile: PsiFile

    @Synchronized
    fun findDependency(file: PsiFile): List<DependencyDeclaration> {
      currentPsiFile = file

      //.iml files have another structure
      if (typeConfigFile(file.name) == DependencyManager.Java) {
        return getJpsDependencies(file)
      }

      // Depth-first pre-order search: children are inserted at the front of the list. It stops at
      // the first element whose entire text is "dependencies", which is the name token, not the
      // block. The parsers then work from that token's parent.
      val elements = file.children.toMutableList()
      var dependencyDeclaration: PsiElement? = null
      //Find a container with declared dependencies
      while (elements.isNotEmpty()) {
        val element = elements.removeFirst()

        if (element.textMatches(DECLARATION_DEPENDENCY_NAME)) {
          dependencyDeclaration = element
          break
        }

        elements.addAll(0, element.children.toList())
      }

      val dependencyDeclarationList = mutableListOf<DependencyDeclaration>()

      // When no element matched, the list returned is the empty one created above.
      return if (dependencyDeclaration != null) {
        return when (typeConfigFile(file.name)) {
          DependencyManager.Maven -> getMavenDependencies(dependencyDeclaration)
          DependencyManager.Gradle -> getGradleDependencies(dependencyDeclaration, file.name.endsWith(".kts"))
          else -> emptyList()
        }
      }
      else {
        dependencyDeclarationList
      }
    }

    /**
     * Takes the text after "name=". For the Maven form, "\"Maven: org.x:lib:1.2\"" yields "lib" to
     * "1.2": after the first colon the text is cut at the next colon, the version is taken after
     * the last colon, and quotes are removed. Otherwise the text between the first pair of quotes
     * is used. When isJar is true it splits at the first colon, so "foo:1.0" becomes "foo" to
     * "1.0". When isJar is false the whole string is kept and the version is null. A null input
     * returns null.
     */
    private fun parseDependencyName(dependencyName: String?, isJar: Boolean): Pair<String?, String?>? {
      val fullName = dependencyName?.substringAfter("name=") ?: return null

      return if (fullName.contains("Maven:")) {
        val dependency = fullName.substringAfter("Maven:").substringAfter(":").substringBefore(":")
        val version = fullName.substringAfterLast(":")

        dependency.replace("\"", "") to version.replace("\"", "")
      }
      else {
        val dependency = fullName.substringAfter("\"").substringBefore("\"")
        (dependency.substringBefore(":").takeIf { isJar } ?: dependency) to
        dependency.substringAfter(":").takeIf { isJar }
      }
    }

    /**
     * The ".iml" text is re-parsed as XML into a new file, so the elements found belong to that
     * copy. For this reason each declaration stores only a text range, whose offsets match the
     * text that was parsed, together with currentPsiFile. Once an element equal to a type
     * attribute matches, its subtree is not searched further.
     */
    private fun getJpsDependencies(root : PsiElement): List<DependencyDeclaration> {
      val file = PsiFileFactory.getInstance(root.project).createFileFromText("file.iml", XMLLanguage.INSTANCE, root.text)

      val elements = file.children.toMutableList()

      val libraries = mutableListOf<DependencyDeclaration>()

      while (elements.isNotEmpty()) {
        val element = elements.removeFirst()

        val isJar = element.textMatches(DECLARATION_DEPENDENCY_MODULE_JPS)
        val isLibrary = element.textMatches(DECLARATION_DEPENDENCY_JPS) || isJar

        if (isLibrary) {
          // The name is taken from the first sibling of the type attribute whose text contains
          // "name".
          val parseResult = parseDependencyName(element.parent.children.find { it.text.contains("name") }?.text, isJar)

          parseResult?.let {
            libraries.add(
              DependencyDeclaration(
                artifactId = it.first,
                version = it.second,
                psiDeclaration = DependencyDeclaration.PsiDeclaration(null, element.parent.textRange),
                psiFile = currentPsiFile
              ))
          }
          continue
        }

        elements.addAll(0, element.children.toList())
      }

      return libraries
    }

    /**
     * For Maven, the supplier is converted from the pom model. For Gradle, it uses the module
     * data's description and group. Missing data or any other build system gives an empty
     * Supplier.
     */
    internal suspend fun getSupplier(module: Module): Supplier {
      return when (javaModuleType(module)) {
        DependencyManager.Maven -> {
          val model = getPomModel(module) ?: return Supplier()
          model.toSupplier()
        }
        DependencyManager.Gradle -> {
          val gradleNode = getGradleNode(module) ?: return Supplier()
          return Supplier(null, null, gradleNode.description, gradleNode.group, null)
        }
        else -> Supplier()
      }
    }

    /**
     * Maven reads the version from the pom. For Gradle, the literal "unspecified" is mapped to
     * null.
     */
    internal suspend fun getVersion(module: Module): String? {
      return when (javaModuleType(module)) {
        DependencyManager.Maven -> getPomModel(module)?.version
        DependencyManager.Gradle -> {
          val gradleNode = getGradleNode(module) ?: return null

          return gradleNode.version.takeUnless { it == "unspecified" }
        }
        else -> null
      }
    }

    /**
     * Reads the pom from disk inside a read action, with the reader's strict mode turned off.
     */
    private suspend fun getPomModel(module: Module): Model? {
      val mavenProject = MavenProjectsManager.getInstance(module.project).findProject(module) ?: return null

      return readActionUndispatched {
        mavenProject.file.inputStream.use { MavenXpp3Reader().read(it, false) }
      }
    }

    private fun getGradleNode(module: Module): ModuleData? {
      return GradleUtil.findGradleModuleData(module)?.getDataNode(ProjectKeys.MODULE)?.data
    }

    /**
     * Maven takes precedence over Gradle. A module that belongs to neither is classified as Java.
     */
    private fun javaModuleType(module: Module): DependencyManager {
      val mavenProject = MavenProjectsManager.getInstance(module.project).findProject(module)
      val gradleProject = module.getGradleProjectNode()

      return if (mavenProject != null) DependencyManager.Maven
      else if (gradleProject != null) DependencyManager.Gradle
      else DependencyManager.Java
    }

    /**
     * Breadth-first search over the siblings of the "dependencies" token; children are appended at
     * the end. For Groovy scripts, a match also needs the element's first grandchild to read
     * "lib". For ".kts" scripts, no such filter applies. The coordinate is the text between the
     * first pair of single quotes, split on colons: "'com.x:lib:1.0'" gives artifactId "lib" and
     * version "1.0", and "'g:a'" gives version null.
     */
    private fun getGradleDependencies(element: PsiElement, isKotlinLang: Boolean): MutableList<DependencyDeclaration> {
      val dependencyDeclarationList = mutableListOf<DependencyDeclaration>()

      val queue = element.parent.children.toMutableList()
      while (queue.isNotEmpty()) {
        val currElement = queue.removeFirst()

        val condition = if (isKotlinLang) {
          true
        }
        else {
          currElement.children.getOrNull(0)?.children?.getOrNull(0)?.textMatches("lib") == true
        }

        if ((currElement.toString() == GRADLE_TAG_DEPENDENCY) && condition) {
          val dependencyId = currElement.text.substringAfter("'").substringBefore("'")

          val dependencyStructure = dependencyId.split(":")

          val artifactId = dependencyStructure.getOrNull(1)
          val version = dependencyStructure.getOrNull(2)

          val psiDeclaration = DependencyDeclaration.PsiDeclaration(currElement.parent, null)

          val declaration = DependencyDeclaration(artifactId, version, psiDeclaration, currentPsiFile)
          dependencyDeclarationList.add(declaration)
        }

        queue.addAll(currElement.children)
      }

      return dependencyDeclarationList
    }

    /**
     * Scans only the direct children of the dependencies tag. artifactId and version are the raw
     * tag values, so a property reference is kept as literal text. A missing tag gives null.
     */
    private fun getMavenDependencies(element: PsiElement): MutableList<DependencyDeclaration> {
      val dependencyDeclarationList = mutableListOf<DependencyDeclaration>()

      for (currElement in element.parent.children) {
        if (currElement.toString() == MAVEN_TAG_DEPENDENCY) {
          val artifactId = currElement.children.find { it.toString() == MAVEN_TAG_ARTIFACT_ID } as? XmlTagImpl
          val version = currElement.children.find { it.toString() == MAVEN_TAG_VERSION } as? XmlTagImpl

          val psiDeclaration = DependencyDeclaration.PsiDeclaration(currElement, null)

          val declaration = DependencyDeclaration(artifactId?.value?.text, version?.value?.text, psiDeclaration, currentPsiFile)
          dependencyDeclarationList.add(declaration)
        }
      }

      return dependencyDeclarationList
    }
  }

  /**
   * Compared either with an element's full text or with its toString() representation.
   */
  companion object DependencyFinder {
    private const val GRADLE_TAG_DEPENDENCY = "Command arguments"
    private const val MAVEN_TAG_DEPENDENCY = "XmlTag:dependency"
    private const val MAVEN_TAG_ARTIFACT_ID = "XmlTag:artifactId"
    private const val MAVEN_TAG_VERSION = "XmlTag:version"
    private const val DECLARATION_DEPENDENCY_NAME = "dependencies"
    private const val DECLARATION_DEPENDENCY_JPS = "type=\"library\""
    private const val DECLARATION_DEPENDENCY_MODULE_JPS = "type=\"module-library\""
  }
}

const val MODULE_VERSION_EMPTY: String = "unspecified"
const val MAVEN_FILE_NAME: String = "pom.xml"
const val GRADLE_FILE_NAME: String = "build.gradle"

/**
 * Builds the dependency tree of the module libraries, enriched from jars, Package Search and pom licenses
 */
internal suspend fun extractModuleDependencies(module: Module, packageSearch: PackageSearchApiClientService?): List<Dependency> {
    // In batch mode, only the module's own libraries are used; otherwise the ".main" module can
    // supply them. The libraries pass through nested collectors: jar, then package search, then
    // pom licenses, then the tree factory.
    LOG.debug("Extract Java dependencies from the module: ${module.name}")
    val moduleLibraries = if (ProjectAnalyzer.isBatchMode.get()) getLibrary(module) else module.getLibraryFromMainModule()
    return DependencyTreeFactory(
        PomLicensesCollector(
            module.project,
            CollectInformationFromPackageSearch(
                CollectInformationFromJar(module.project), packageSearch
            )
        )
    ).decorate(module, moduleLibraries)
}

/**
 * Looks for a module whose name is this module's name followed by ".main".
 */
private fun Module.getModuleMain(): Module? =
    ProjectUtil.getModules(this@getModuleMain.project).firstOrNull { it.name == "${this@getModuleMain.name}.main" }

fun Module.containsLibraryInModuleMain() = (getModuleMain() != null)

/**
 * The ".main" module is consulted only when this module has no libraries of its own.
 */
private fun Module.getLibraryFromMainModule(): List<Library> {
    val libraries = getLibrary(this@getLibraryFromMainModule)
    if (libraries.isEmpty()) {
        return this@getLibraryFromMainModule.getModuleMain()?.let { getLibrary(it) } ?: emptyList()
    } else {
        return libraries
    }
}

/**
 * Determines the dependency manager from the config file name
 * @return [DependencyManager] value
 */
internal fun typeConfigFile(fileName: String?): DependencyManager = when (fileName) {
    "$GRADLE_FILE_NAME.kts" -> DependencyManager.Gradle
    "$GRADLE_FILE_NAME" -> DependencyManager.Gradle
    // Names must match exactly. Apart from the ".iml" suffix, a path or any other name, including
    // null, gives Unknown.
    MAVEN_FILE_NAME -> DependencyManager.Maven
    else -> if (fileName?.endsWith(".iml") == true) DependencyManager.Java else DependencyManager.Unknown
}

/**
 * Checks name of the module or module dir
 * For Java we look in "test" source root
 * @return is test module or not
 */
internal suspend fun Module.isModuleTest(): Boolean {
    // A case-insensitive "test" anywhere in the module name is enough; for example,
    // "app.integrationTest" gives true. Otherwise the guessed module directory must lie in test
    // source content. A module with no guessable directory counts as not a test module.
    val moduleName = this.name
    if (moduleName.lowercase().contains("test")) {
        return true
    }

    val index = ProjectRootManager.getInstance(this.project).fileIndex
    val moduleDir = ProjectUtil.guessModuleDir(this) ?: return false
    return readActionUndispatched { index.isInTestSourceContent(moduleDir) }
}
