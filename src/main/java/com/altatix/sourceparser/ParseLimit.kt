package com.altatix.sourceparser

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/** Bounds bulk parsing: every file parsed in bulk runs on [dispatcher], at most one per core at a time. */
object ParseLimit {
    val dispatcher: CoroutineDispatcher = Dispatchers.Default.limitedParallelism(Runtime.getRuntime().availableProcessors())
}
