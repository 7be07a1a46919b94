// Stand-in for the host Maven plug-in's properties of a repository library.
package org.jetbrains.idea.maven.utils.library

class RepositoryLibraryProperties(groupId: String, artifactId: String, version: String) {
  val mavenId = "$groupId:$artifactId:$version"
}
