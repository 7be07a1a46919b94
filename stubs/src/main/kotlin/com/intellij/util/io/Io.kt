// Stand-in for the host platform's I/O helpers: directories and HTTP requests (java.net; file: URLs too).
package com.intellij.util.io

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.util.Url
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.Reader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

fun Path.createDirectories(): Path = Files.createDirectories(this)

object HttpRequests {
  @JvmStatic
  fun request(url: String) = RequestBuilder(url)

  @JvmStatic
  fun request(url: Url) = RequestBuilder(url.toString())

  class HttpStatusException(message: String, val statusCode: Int) : IOException(message)

  class Request(private val connection: URLConnection) {
    val inputStream: InputStream get() = connection.getInputStream()
    val reader: Reader get() = inputStream.reader(Charsets.UTF_8)
  }

  class RequestBuilder(private val url: String) {
    private var connectTimeout = 10_000
    private var readTimeout = 60_000

    /**
     * No User-Agent is set here; the platform sends the product name.
     */
    fun productNameAsUserAgent() = this
    fun connectTimeout(millis: Int) = apply { connectTimeout = millis }
    fun readTimeout(millis: Int) = apply { readTimeout = millis }

    fun <T> connect(processor: (Request) -> T): T {
      val connection = URL(url).openConnection()
      connection.connectTimeout = connectTimeout
      connection.readTimeout = readTimeout
      if (connection is HttpURLConnection) {
        val status = connection.responseCode
        if (status >= 400) throw HttpStatusException("Request to $url failed with status $status", status)
      }
      try {
        return processor(Request(connection))
      }
      finally {
        (connection as? HttpURLConnection)?.disconnect() ?: runCatching { connection.getInputStream().close() }
      }
    }

    /**
     * The indicator gets no progress and cancels nothing here, unlike the platform.
     */
    fun saveToFile(file: File, @Suppress("UNUSED_PARAMETER") indicator: ProgressIndicator?): File = connect {
      it.inputStream.use { input -> Files.copy(input, file.toPath(), StandardCopyOption.REPLACE_EXISTING) }
      file
    }
  }
}
