/*
 * Turns a stored summary, the current hash and AI availability into a display state and a list of
 * blocks. The state is one of the companion constants. The blocks are one prose text block, with
 * each statement followed by links to its evidence, plus a heading and one warning callout per
 * aware statement. A null or empty summary yields no blocks.
 */
package com.altatix.codemap.inspect

import com.altatix.client.response.block.Block
import com.altatix.client.response.block.CalloutBlock
import com.altatix.client.response.block.HeadingBlock
import com.altatix.client.response.block.TextBlock
import com.altatix.codemap.StoredSummary
import com.altatix.codemap.SummaryEvidence
import com.altatix.codemap.SummaryStatement

/**
 * The AI summary as state — `off` / `missing` / `stale` / `ready` / `empty` — and, when
 * there is something to show, the blocks. Pure: no IO, no model.
 */
internal class AiSummary(
    stored: StoredSummary?,
    hash: String,
    aiAvailable: Boolean,
) {
    val state: String =
        when {
            stored == null -> if (aiAvailable) MISSING else OFF
            // With a hash mismatch and no AI available, an outdated non-empty summary is still
            // shown as ready rather than hidden, and an empty one reads as off.
            stored.hash != hash -> if (aiAvailable) STALE else if (stored.empty) OFF else READY
            stored.empty -> EMPTY
            else -> READY
        }

    val model: String? = stored?.model

    val blocks: List<Block> =
        if (stored == null || stored.empty) {
            emptyList()
        } else {
            buildList {
                // Statements within each part are joined with spaces, the two parts are separated
                // by a blank line, and a part with no statements is dropped.
                val prose = listOfNotNull(
                    stored.what.takeIf { s -> s.isNotEmpty() }?.joinToString(" ") { s -> linked(s) },
                    stored.how.takeIf { s -> s.isNotEmpty() }
                        ?.let { h -> "**How it works:** " + h.joinToString(" ") { s -> linked(s) } },
                ).joinToString("\n\n")
                // The stale flag is set whenever the hash differs, so an outdated summary shown as
                // ready is still marked.
                if (prose.isNotEmpty()) add(TextBlock(prose, statusDot = "model", model = stored.model, stale = stored.hash != hash))
                if (stored.aware.isNotEmpty()) {
                    add(HeadingBlock("Be aware", stored.aware.size))
                    stored.aware.forEach { s ->
                        val ev = s.evidence.first()
                        // Each callout points at the first evidence range of its statement only.
                        add(CalloutBlock(s.text, kind = "warn", sourceFile = ev.file, sourceStart = ev.startLine, sourceEnd = ev.endLine))
                    }
                }
            }
        }

    private fun linked(s: SummaryStatement): String {
        val refs = s.evidence.joinToString("") { e ->
            val label = when {
                e.name != null -> "`${e.name}`"
                e.endLine > e.startLine -> "L${e.startLine}–${e.endLine}"
                else -> "L${e.startLine}"
            }
            " [$label](open:${e.file}:${e.startLine})"
        }
        return s.text + refs
    }

    companion object {
        const val OFF = "off"
        const val MISSING = "missing"
        const val STALE = "stale"
        const val READY = "ready"
        const val EMPTY = "empty"
        const val FAILED = "failed"
    }
}
