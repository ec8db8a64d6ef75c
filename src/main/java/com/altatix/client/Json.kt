package com.altatix.client

import tools.jackson.databind.json.JsonMapper
import tools.jackson.module.kotlin.KotlinModule

/** The one JSON mapper the program answers and stores with; reads Kotlin data classes back through their constructors. */
object Json {
    val mapper: JsonMapper = JsonMapper.builder().addModule(KotlinModule.Builder().build()).build()

    /** [value] as a JSON string. */
    fun write(value: Any): String = mapper.writeValueAsString(value)

    /** Reads [text] back as a [T]. */
    inline fun <reified T> read(text: String): T = mapper.readValue(text, T::class.java)
}
