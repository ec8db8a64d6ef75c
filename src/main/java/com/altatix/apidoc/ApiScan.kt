package com.altatix.apidoc

/** One code file handed to the [ApiScanner]: its [path] in the folder and its full [text]. */
data class ApiSource(val path: String, val text: String)

/** Where an endpoint, socket or entry point is declared: the [ApiSource] path and its 1-based lines. */
data class ApiEvidence(val file: String, val startLine: Int, val endLine: Int)

/** One HTTP route: [method] (`GET`, …, `ANY`), [path] (`/v1/payments/{id}`, `:id` style kept as written), and the [framework] it is read from. */
data class ApiEndpoint(
    val id: String,
    val method: String,
    val path: String,
    val framework: String,
    val source: ApiEvidence,
)

/** A websocket or realtime endpoint. */
data class ApiSocket(val source: ApiEvidence)

/**
 * Any other way in: `rpc-serves` (the gRPC service a server implements, by [name]), `job` (a queue
 * consumer), `scheduled` (with its schedule in [detail]) or `command` (a command-line command).
 */
data class ApiEntry(val kind: String, val name: String, val detail: String?, val source: ApiEvidence)

/** Everything one scan of server code found. */
data class ApiScan(
    val endpoints: List<ApiEndpoint>,
    val sockets: List<ApiSocket>,
    val entries: List<ApiEntry> = emptyList(),
)
