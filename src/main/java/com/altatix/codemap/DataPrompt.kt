package com.altatix.codemap

import com.altatix.ai.UntrustedData

/** A model prompt's instructions plus the data it reads. The model sees
 * [data] only fenced as untrusted; [sent] is what the model receives. */
internal class DataPrompt(
    val lead: String,
    val data: String,
    // Origin label passed to the fence.
    private val source: String,
) {
    /** The full unfenced prompt text. */
    val text: String
        get() = "$lead\n\n$data"

    /** The shipped prompt: [data] fenced as untrusted. */
    suspend fun sent(): String = "$lead\n\n" + UntrustedData.fence(data, source)
}
