/*
 * Fetches POM files over HTTP from a remote Maven repository and passes the response reader to a
 * caller-supplied processor. Timeouts, the default repository and an error limit come from system
 * properties. Each finder counts failures other than 404, and once its limit is used up it returns
 * null without making a request.
 */
package com.intellij.dependencyAnalysis.jvm

import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.Url
import com.intellij.util.Urls
import com.intellij.util.io.HttpRequests
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.idea.maven.model.MavenId
import java.io.Reader
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger

internal val LOG = Logger.getInstance(JvmProjectAnalyzer::class.java)

internal val CONNECT_TIMEOUT = System.getProperty("qodana.remote.repo.connect.timeout", "10000").toInt()
internal val READ_TIMEOUT = System.getProperty("qodana.remote.repo.timeout", "30000").toInt()
// The remote repository that POMs missing from the local one are fetched from.
internal val REMOTE_REPO_URL: String = System.getProperty("qodana.remote.repo.url", "https://repo1.maven.org/maven2")
internal val ERROR_MAX_COUNT = System.getProperty("qodana.remote.repo.error.max.count", "10").toInt()

class RemoteRepoPomFinder(val baseUrl: Url): MavenRepoPomFinder {
  companion object {
    /**
     * This is a getter, so each access builds a new finder with its own fresh error limit.
     */
    val mavenCentralFinder: RemoteRepoPomFinder
      get() = RemoteRepoPomFinder(Urls.newFromEncoded(REMOTE_REPO_URL))
  }

  // Shared by concurrent lookups on this finder, and never reset.
  private val errorsCountdown = AtomicInteger(ERROR_MAX_COUNT)

  override suspend fun <T : Any> findPomFile(mavenId: MavenId, processor: (Reader) -> T?): T? {
    if (errorsCountdown.get() <= 0) return null

    val url = buildPomUrl(mavenId) ?: return null
    try {
      val startTime = System.currentTimeMillis()
      val data = withContext(Dispatchers.IO) {
        HttpRequests.request(url)
          .productNameAsUserAgent()
          .connectTimeout(CONNECT_TIMEOUT)
          .readTimeout(READ_TIMEOUT)
          .connect {
            // The processor runs inside connect while the stream is open, and its result becomes
            // the return value.
            processor(it.reader)
          }
      }
      val duration = System.currentTimeMillis() - startTime
      LOG.debug("Request to $url completed in ${duration}ms with response: $data")
      return data
    }
    catch (ce: CancellationException) {
      // Rethrown so that cancellation is neither counted as a failure nor swallowed.
      throw ce
    }
    catch (ex: Exception) {
      // A 404 only means the artifact is absent, so it does not use up the error limit.
      if (ex is HttpRequests.HttpStatusException && ex.statusCode == 404) {
        LOG.debug("Request to $url returned 'Not found'", ex)
      }
      else {
        errorsCountdown.decrementAndGet()
        LOG.debug("Request to $url failed with exception", ex)
      }
      return null
    }
  }

  private fun buildPomUrl(mavenId: MavenId): Url? {
    val pathGroup = mavenId.groupId?.replace(".", "/") ?: return null
    val artifactId = mavenId.artifactId ?: return null
    val version = mavenId.version ?: return null
    // For example, group org.foo, artifact bar and version 1.0 give org/foo/bar/1.0/bar-1.0.pom.
    val path = "$pathGroup/$artifactId/$version/$artifactId-$version.pom"
    return baseUrl.resolve(path)
  }
}
