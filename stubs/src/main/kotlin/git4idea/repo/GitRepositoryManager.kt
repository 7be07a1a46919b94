// Stand-in for the host Git plug-in's repositories, read with JGit.
package git4idea.repo

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import org.eclipse.jgit.storage.file.FileRepositoryBuilder
import java.io.File

class GitRemote(val name: String, val firstUrl: String?)

/** [currentRevision]: the HEAD commit id, null before the first commit. */
class GitRepository(val currentRevision: String?, val remotes: List<GitRemote>)

class GitRepositoryManager {
  /** The repository whose work tree is exactly [root] (a `.git` folder or file in it), or null. */
  fun getRepositoryForRoot(root: VirtualFile?): GitRepository? {
    if (root == null || root.findChild(".git") == null) return null
    return runCatching {
      FileRepositoryBuilder().setWorkTree(File(root.path)).setMustExist(true).build().use { repo ->
        val config = repo.config
        val remotes = config.getSubsections("remote").map { GitRemote(it, config.getStringList("remote", it, "url").firstOrNull()) }
        GitRepository(repo.resolve("HEAD")?.name, remotes)
      }
    }.getOrNull()
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): GitRepositoryManager = project.getService(GitRepositoryManager::class.java)
  }
}
