// The scan's Maven import (stands in for the host's): fills the project model from the pom.xml files, offline.
package scan

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.DependencyScope
import com.intellij.openapi.roots.LibraryOrderEntry
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.vfs.JarFileSystem
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.workspaceModel.ide.impl.legacyBridge.library.LibraryBridgeImpl
import org.apache.maven.model.Model
import org.apache.maven.model.io.xpp3.MavenXpp3Reader
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.RepositorySystemSession
import org.eclipse.aether.artifact.Artifact
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.collection.CollectRequest
import org.eclipse.aether.collection.DependencyCollectionException
import org.eclipse.aether.graph.Dependency
import org.eclipse.aether.graph.DependencyNode
import org.eclipse.aether.graph.Exclusion
import org.eclipse.aether.repository.LocalRepository
import org.eclipse.aether.repository.WorkspaceReader
import org.eclipse.aether.repository.WorkspaceRepository
import org.eclipse.aether.resolution.ArtifactDescriptorRequest
import org.eclipse.aether.supplier.RepositorySystemSupplier
import org.eclipse.aether.supplier.SessionBuilderSupplier
import org.jetbrains.idea.maven.model.MavenArtifact
import org.jetbrains.idea.maven.model.MavenArtifactNode
import org.jetbrains.idea.maven.model.MavenId
import org.jetbrains.idea.maven.project.MavenProject
import org.jetbrains.idea.maven.project.MavenProjectsManager
import org.jetbrains.idea.maven.utils.library.RepositoryLibraryProperties
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import org.apache.maven.model.Dependency as PomDependency

/** One module per pom.xml reached through `<modules>`; dependencies resolved offline as a tree; a library `Maven: g:a:v` per artifact. */
fun importMavenProject(projectDir: Path): Project {
  val root = projectDir.toAbsolutePath().normalize()
  val project = Project(root.fileName.toString(), root.toString())
  val poms = LinkedHashMap<Path, Model>()
  val queue = ArrayDeque(listOf(root.resolve("pom.xml")))
  while (queue.isNotEmpty()) {
    val pom = queue.removeFirst().normalize()
    if (pom in poms) continue
    val model = readPom(pom) ?: continue
    poms[pom] = model
    model.modules.forEach { m -> queue.add(pom.parent.resolve(m).let { if (Files.isDirectory(it)) it.resolve("pom.xml") else it }) }
  }
  // The imported poms themselves are served to the resolver, so a dependency on another module brings that module's dependencies.
  val reactor = poms.map { (pom, model) ->
    "${groupOf(model)}:${model.artifactId}:${(model.version ?: model.parent?.version)?.interpolate(properties(pom, model, poms))}" to pom
  }.toMap()
  val workspace = object : WorkspaceReader {
    private val repository = WorkspaceRepository("reactor")
    override fun getRepository() = repository
    override fun findArtifact(a: Artifact): File? = reactor["${a.groupId}:${a.artifactId}:${a.version}"]?.takeIf { a.extension == "pom" }?.toFile()
    override fun findVersions(a: Artifact): List<String> =
      reactor.keys.filter { it.startsWith("${a.groupId}:${a.artifactId}:") }.map { it.substringAfterLast(':') }
  }
  val system = RepositorySystemSupplier().get()
  val repo = MavenProjectsManager.localRepository()
  val libraries = HashMap<String, LibraryBridgeImpl>()
  // The session is built offline with only the local repository, so an artifact missing there
  // stays without a file; IntelliJ's Maven import can download missing artifacts from remote
  // repositories unless Maven offline mode is on.
  SessionBuilderSupplier(system).get().withLocalRepositories(LocalRepository(repo, "simple"))
    .setWorkspaceReader(workspace).setOffline(true).build().use { session ->
    for ((pom, model) in poms) {
      val dir = pom.parent
      val module = Module(model.artifactId, project, dir.resolve("${model.artifactId}.iml"))
      ModuleManager.getInstance(project).modules.add(module)
      val roots = ModuleRootManager.getInstance(module)
      VirtualFileManager.getInstance().findFileByNioPath(dir)?.let { roots.contentRoots.add(it) }
      // Only the module directory and the test folders become roots here, and nothing under
      // src/main is marked as a source root, unlike IntelliJ's import, which marks src/main/java
      // as a source root.
      listOf("src/test/java", "src/test/kotlin", "src/test/resources").mapNotNull { VirtualFileManager.getInstance().findFileByNioPath(dir.resolve(it)) }
        .forEach { roots.testSourceRoots.add(it) }

      val props = properties(pom, model, poms)
      val deps = model.dependencies.map { it.interpolated(props) }
      val managed = chain(pom, model, poms).flatMap { it.dependencyManagement?.dependencies.orEmpty() }
        .map { it.interpolated(props) }.filter { it.scope != "import" }
      val tree = resolve(system, session, model, props, deps, managed).map { it.toNode(session, repo, emptySet()) }
      val flat = LinkedHashMap<String, MavenArtifact>()
      fun walk(n: MavenArtifactNode) { flat.putIfAbsent(n.artifact.mavenId.key, n.artifact); n.dependencies.forEach(::walk) }
      tree.forEach(::walk)
      for (artifact in flat.values) {
        val id = artifact.mavenId
        // An artifact built by another imported module is skipped here and no module order entry
        // is added in its place, whereas IntelliJ's import turns such a dependency into a module
        // dependency.
        if (id.key in reactor) continue
        val library = libraries.getOrPut(id.key) { library(id, artifact.file?.toPath()) }
        roots.orderEntries.add(LibraryOrderEntry(library, scopeOf(artifact.scope)))
      }
      val pomFile = VirtualFileManager.getInstance().findFileByNioPath(pom) ?: continue
      MavenProjectsManager.getInstance(project).projects[module] = MavenProject(pomFile, flat.values.toList(), tree)
    }
  }
  return project
}

private fun readPom(pom: Path): Model? =
  if (!Files.isRegularFile(pom)) null
  else runCatching { Files.newInputStream(pom).use { MavenXpp3Reader().read(it, false) } }
    .onFailure { System.err.println("Maven import: $pom: ${it.message}") }.getOrNull()

private fun groupOf(model: Model): String? = model.groupId ?: model.parent?.groupId

/** The pom and its parent poms on disk (by `<relativePath>`, default `../pom.xml`), nearest first. */
private fun chain(pom: Path, model: Model, poms: Map<Path, Model>): List<Model> {
  val parentPom = model.parent?.let { pom.parent.resolve(it.relativePath ?: "../pom.xml").normalize() }
    ?.let { if (Files.isDirectory(it)) it.resolve("pom.xml") else it }
  val parent = parentPom?.let { poms[it] ?: readPom(it) }?.takeIf { it.artifactId == model.parent.artifactId }
  return listOf(model) + (parent?.let { chain(parentPom, it, poms) } ?: emptyList())
}

/** The pom's properties (its parents' first, its own winning) and its coordinates as `project.*`. */
private fun properties(pom: Path, model: Model, poms: Map<Path, Model>): Map<String, String> {
  val props = HashMap<String, String>()
  chain(pom, model, poms).reversed().forEach { m -> m.properties.forEach { (k, v) -> props[k.toString()] = v.toString() } }
  val version = model.version ?: model.parent?.version
  mapOf("groupId" to groupOf(model), "artifactId" to model.artifactId, "version" to version,
        "parent.version" to model.parent?.version, "basedir" to pom.parent.toString()).forEach { (k, v) ->
    if (v != null) { props["project.$k"] = v; props["pom.$k"] = v }
  }
  props["basedir"] = pom.parent.toString()
  return props
}

private val PROPERTY = Regex("""\$\{([^}]+)}""")

private fun String.interpolate(props: Map<String, String>): String {
  var s = this
  repeat(10) {
    val next = PROPERTY.replace(s) { props[it.groupValues[1]] ?: System.getProperty(it.groupValues[1]) ?: it.value }
    if (next == s) return s
    s = next
  }
  return s
}

private fun PomDependency.interpolated(props: Map<String, String>): PomDependency = clone().also { d ->
  d.groupId = groupId?.interpolate(props); d.artifactId = artifactId?.interpolate(props)
  d.version = version?.interpolate(props); d.classifier = classifier?.interpolate(props)
  d.scope = scope?.interpolate(props); d.type = type?.interpolate(props)
}

private fun PomDependency.toAether(): Dependency = Dependency(
  DefaultArtifact(groupId, artifactId, classifier ?: if (type == "test-jar") "tests" else "",
                  if (type == null || type == "test-jar") "jar" else type, version ?: ""),
  scope ?: "compile", isOptional, exclusions.map { Exclusion(it.groupId, it.artifactId, "*", "*") },
)

/** The direct dependency nodes of the pom's effective model (else of its own dependencies), as far as collection got. */
private fun resolve(
  system: RepositorySystem, session: RepositorySystemSession, model: Model, props: Map<String, String>,
  deps: List<PomDependency>, managed: List<PomDependency>,
): List<DependencyNode> {
  val artifact = DefaultArtifact(groupOf(model), model.artifactId, "pom", (model.version ?: model.parent?.version ?: "0").interpolate(props))
  val described = runCatching { system.readArtifactDescriptor(session, ArtifactDescriptorRequest(artifact, emptyList(), null)) }
    .getOrNull()?.takeIf { it.exceptions.isEmpty() }
  val request = if (described != null) CollectRequest(described.dependencies, described.managedDependencies, emptyList())
                else CollectRequest(deps.map { it.toAether() }, managed.map { it.toAether() }, emptyList())
  request.rootArtifact = artifact
  val rootNode = try {
    system.collectDependencies(session, request).root
  } catch (e: DependencyCollectionException) {
    System.err.println("Maven import: ${model.artifactId}: ${e.message}")
    e.result.root
  }
  return rootNode?.children.orEmpty()
}

private fun DependencyNode.toNode(session: RepositorySystemSession, repo: Path, path: Set<String>): MavenArtifactNode {
  val a = artifact
  val id = MavenId(a.groupId, a.artifactId, a.version)
  val file = repo.resolve(session.localRepositoryManager.getPathForLocalArtifact(a)).takeIf(Files::isRegularFile)?.toFile()
  val children = if (id.key in path) emptyList() else children.map { it.toNode(session, repo, path + id.key) }
  return MavenArtifactNode(MavenArtifact(id, dependency?.scope ?: "compile", file), children)
}

private fun library(id: MavenId, jar: Path?): LibraryBridgeImpl {
  val library = LibraryBridgeImpl("Maven: $id", RepositoryLibraryProperties(id.groupId!!, id.artifactId!!, id.version!!))
  if (jar != null) {
    JarFileSystem.getInstance().findFileByPath("$jar!/")?.let { library.classRoots.add(it) }
    JarFileSystem.getInstance().findFileByPath("${jar.resolveSibling("${id.artifactId}-${id.version}-sources.jar")}!/")
      ?.let { library.sourceRoots.add(it) }
  }
  return library
}

private fun scopeOf(scope: String): DependencyScope = when (scope) {
  "test" -> DependencyScope.TEST
  "provided" -> DependencyScope.PROVIDED
  "runtime" -> DependencyScope.RUNTIME
  else -> DependencyScope.COMPILE
}
