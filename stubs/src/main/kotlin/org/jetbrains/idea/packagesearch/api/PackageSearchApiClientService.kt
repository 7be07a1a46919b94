// Stand-in for the package-search client: answers from the POM files of the local Maven repository, no network.
package org.jetbrains.idea.packagesearch.api

import org.apache.maven.model.Model
import org.apache.maven.model.io.xpp3.MavenXpp3Reader
import org.eclipse.aether.util.version.GenericVersionScheme
import org.jetbrains.idea.maven.project.MavenProjectsManager
import org.jetbrains.packagesearch.api.v3.ApiAuthor
import org.jetbrains.packagesearch.api.v3.ApiMavenPackage
import org.jetbrains.packagesearch.api.v3.ApiScm
import org.jetbrains.packagesearch.api.v3.Licenses
import org.jetbrains.packagesearch.api.v3.PomLicenseFile
import java.nio.file.Files
import java.nio.file.Path

/** Looks packages `group:artifact` up in the local repository [repo], reading the POM of the newest version there. */
class LocalRepositoryPackageClient(private val repo: Path) {
  fun getPackageInfoByIds(ids: Set<String>): Map<String, ApiMavenPackage> =
    ids.mapNotNull { id -> find(id)?.let { id to it } }.toMap()

  fun find(id: String): ApiMavenPackage? {
    val (group, artifact) = id.split(':').takeIf { it.size == 2 && it.none(String::isBlank) } ?: return null
    val dir = repo.resolve(group.replace('.', '/')).resolve(artifact)
    if (!Files.isDirectory(dir)) return null
    val scheme = GenericVersionScheme()
    val version = Files.list(dir).use { s -> s.map { it.fileName.toString() }.toList() }
      .filter { Files.isRegularFile(dir.resolve(it).resolve("$artifact-$it.pom")) }
      .maxByOrNull { scheme.parseVersion(it) } ?: return null
    // Licenses, SCM, developers, organization and description missing from the POM come from its parent POMs.
    val models = generateSequence(read(group, artifact, version)) { m -> m.parent?.let { read(it.groupId, it.artifactId, it.version) } }
      .take(6).toList().ifEmpty { return null }
    fun <T> first(get: (Model) -> T?): T? = models.firstNotNullOfOrNull { get(it)?.takeUnless { v -> v is List<*> && v.isEmpty() } }
    val organization = first { it.organization }
    val licenses = first { it.licenses }.orEmpty().map { PomLicenseFile(it.name, it.url) }
    return ApiMavenPackage(
      group, artifact, first { it.description },
      licenses.takeIf { it.isNotEmpty() }?.let { Licenses(it.first(), it.drop(1)) },
      first { it.scm?.url }?.let { ApiScm(it) },
      first { it.developers }.orEmpty().map { ApiAuthor(it.name, it.organization ?: organization?.name, it.organizationUrl ?: organization?.url) }
        .ifEmpty { listOfNotNull(organization?.let { ApiAuthor(null, it.name, it.url) }) },
    )
  }

  private fun read(group: String?, artifact: String?, version: String?): Model? {
    if (group == null || artifact == null || version == null) return null
    val pom = repo.resolve(group.replace('.', '/')).resolve(artifact).resolve(version).resolve("$artifact-$version.pom")
    return runCatching { Files.newInputStream(pom).use { MavenXpp3Reader().read(it, false) } }.getOrNull()
  }
}

/** Application service. */
class PackageSearchApiClientService {
  val client = LocalRepositoryPackageClient(MavenProjectsManager.localRepository())

  /** A query `group:artifact` gives that package when the local repository has it. */
  fun searchByString(query: String): List<ApiMavenPackage> = listOfNotNull(client.find(query.trim()))
}
