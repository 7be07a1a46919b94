// Stand-in for the analysis runner's coroutine dispatchers.
package org.jetbrains.qodana.staticAnalysis

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

class StaticAnalysisDispatchers(val IO: CoroutineDispatcher, val Default: CoroutineDispatcher)

val staticAnalysisDispatchers = StaticAnalysisDispatchers(Dispatchers.IO, Dispatchers.Default)
