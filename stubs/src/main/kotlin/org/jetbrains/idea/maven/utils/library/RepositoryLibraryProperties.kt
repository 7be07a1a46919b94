// Stand-in for the host Maven plug-in's properties of a repository library.
package org.jetbrains.idea.maven.utils.library

class RepositoryLibraryProperties(val groupId: String, val artifactId: String, val version: String) {
  val mavenId: String get() = "$groupId:$artifactId:$version"
}
