package com.altatix.workspace

/** A request error with an HTTP-like [status]: 400 bad input, 404 nothing there, 409 conflict. */
class WorkspaceException(val status: Int, message: String) : RuntimeException(message)
