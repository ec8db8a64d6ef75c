package com.altatix.ai

/**
 * An AI error shown to the person, with a [code]: `AI_OFF` (no AI set up), `BAD_REPLY` (the reply
 * could not be used) or `AI_STOPPED` (a streamed answer was stopped).
 */
class AiFailure(val code: String, message: String) : RuntimeException(message)
