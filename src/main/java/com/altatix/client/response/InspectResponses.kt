package com.altatix.client.response

import com.altatix.client.response.block.Block
import com.altatix.client.response.block.Fact

/** One section of a page that an answer points at, with the marks it puts on it. */
data class FocusSection(val section: String, val marks: List<String> = emptyList(), val line: String? = null)

/** The card at the top of a file's or folder's page: headline, facts, own words and the AI's summary. */
data class InspectSummary(
    val headline: String,
    val how: String,
    val headerFacts: List<Fact> = emptyList(),
    val statFacts: List<Fact> = emptyList(),
    val unprovable: List<String> = emptyList(),
    val about: String? = null,
    val aboutKind: String? = null,
    val sections: List<Block> = emptyList(),
    val aiState: String? = null,
    val aiTool: String? = null,
    val status: String? = null,
)

/** One section of a file's or folder's page, with its summary card. */
data class InspectResponse(
    val path: String,
    val folder: Boolean,
    val section: String,
    val snapshot: String?,
    val sections: List<Block>,
    val summary: InspectSummary? = null,
    val rebuilding: Boolean = false,
)

/** The answer to a question about a page: the sections it points at and the blocks that show it. */
data class InspectFocusResponse(
    val path: String,
    val folder: Boolean,
    val focus: String,
    val mode: String,
    val sections: List<FocusSection>,
    val blocks: List<Block>,
    val model: String? = null,
    val snapshot: String?,
)
