package com.altatix.ai

/**
 * The AI configuration as the code map reads it.
 *
 * [model] is stored with every AI-written document; [lightModel] answers the cheaper purposes
 * and is null when the main model answers them too. [available] is false when no server or
 * model is set up, so no AI call may be made.
 */
data class AiSettings(
    val provider: String,
    val model: String,
    val lightModel: String?,
    val available: Boolean,
)
