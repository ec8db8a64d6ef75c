package com.altatix.codemap.inspect.focus

import com.altatix.client.response.block.Block
import com.altatix.client.response.block.GraphBlock
import com.altatix.client.response.block.ListBlock
import com.altatix.client.response.block.ListRow

/**
 * Flattened view of one inspected page: every addressable [PageItem] across its sections.
 *
 * Items come from two kinds of blocks:
 *  - ListBlock rows that carry an id.
 *  - GraphBlock nodes, except the `more`/`self` placeholder roles; each node is wrapped in a
 *    synthetic [ListRow].
 *
 * Items are de-duplicated on (section, id), keeping the first occurrence.
 */
internal class InspectPage(
    val path: String,
    val folder: Boolean,
    val sections: Map<String, List<Block>>,
) {
    /**
     * Item order follows the iteration order of sections, then blocks, then rows or nodes, so that
     * order decides which duplicate survives.
     */
    val items: List<PageItem> = sections.flatMap { (section, blocks) ->
        blocks.flatMap { block ->
            when (block) {
                is ListBlock -> block.rows.mapNotNull { row ->
                    row.id?.let { id -> PageItem(section, id, row.label, row.detail, row.file, row.line, row) }
                }
                is GraphBlock -> block.nodes.filter { it.role != "more" && it.role != "self" }.map { n ->
                    PageItem(
                        section,
                        n.id,
                        n.label,
                        n.detail,
                        n.file,
                        n.line,
                        ListRow(
                            label = n.label,
                            detail = n.detail,
                            file = n.file,
                            line = n.line,
                            kind = if (n.folder) "folder" else "file",
                            id = n.id,
                        ),
                    )
                }
                else -> emptyList()
            }
        }
    }.distinctBy { it.section to it.id }

    /**
     * An id can map to several items, at most one per section, since de-duplication is keyed on
     * section as well as id.
     */
    val byId: Map<String, List<PageItem>> = items.groupBy { it.id }

    /** Plain-text listing of the page's items, grouped by section. */
    fun describe(): String = buildString {
        append(if (folder) "Folder" else "File").append(": ").append(path.ifEmpty { "(the whole folder)" }).append('\n')
        // groupBy keeps sections in order of first appearance, and a section with no items gets no
        // heading.
        for ((section, sectionItems) in items.groupBy { it.section }) {
            append("\n## ").append(section).append('\n')
            for (item in sectionItems) {
                append("- ").append(item.id).append(" | ").append(item.label)
                item.detail?.let { append(" | ").append(it) }
                item.file?.let {
                    append(" | ").append(it)
                    // A line number is printed only after a file; a line without a file is
                    // omitted.
                    item.line?.let { append(':').append(it) }
                }
                append('\n')
            }
        }
    }
}
