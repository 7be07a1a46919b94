// Stand-in for the host platform's progress indicators and cancellable blocking.
package com.intellij.openapi.progress

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking

interface ProgressIndicator

class EmptyProgressIndicator : ProgressIndicator

fun <T> runBlockingCancellable(action: suspend CoroutineScope.() -> T): T = runBlocking(block = action)
