// Stand-in for the host Maven plug-in's artifact model.
package org.jetbrains.idea.maven.model

data class MavenId(val groupId: String?, val artifactId: String?, val version: String?) {
  /**
   * A null part prints as "null" in this stub, unlike IntelliJ's MavenId, which prints
   * "<unknown>".
   */
  val key: String get() = "$groupId:$artifactId:$version"
  val displayString: String get() = key
  override fun toString(): String = key
}

class MavenArtifact(val mavenId: MavenId, val scope: String, val file: java.io.File?)

class MavenArtifactNode(val artifact: MavenArtifact, val dependencies: List<MavenArtifactNode>)
