package com.altatix.codemap.inspect.focus

import com.altatix.client.response.block.ListRow

/**
 * One row of page content under [section]. [id] is the ref used to mark it
 * ("file:<path>" for a file, or a symbol id).
 */
internal data class PageItem(
    val section: String,
    val id: String,
    val label: String,
    val detail: String? = null,
    val file: String? = null,
    val line: Int? = null,
    val row: ListRow? = null,
)
