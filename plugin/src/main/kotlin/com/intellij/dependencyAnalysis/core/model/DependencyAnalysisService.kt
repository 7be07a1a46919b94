/*
 * Coroutine helpers that move work onto Dispatchers.Default: one maps a collection concurrently,
 * and the other lets blocking callers run suspend code.
 */
package com.intellij.dependencyAnalysis.core.model

import com.intellij.openapi.progress.runBlockingCancellable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext

suspend inline fun <T, R> Iterable<T>.parallelChunkedMap(
    chunkSie: Int,
    crossinline block: suspend (T) -> R
): List<R> = withContext(Dispatchers.Default) {
    // Chunking only groups the items. Each item still gets its own async, all of them start before
    // awaitAll, and the results keep the input order.
    chunked(chunkSie).flatMap { chunk ->
        chunk.map {
            async { block(it) }
        }
    }.awaitAll()
}

// Runs the action on the default dispatcher, blocking the caller in a cancellable way
inline fun <T> runBlockingCancellableDefault(crossinline action: suspend CoroutineScope.() -> T): T =
    runBlockingCancellable {
        withContext(Dispatchers.Default) {
            action()
        }
    }
