package com.altatix.codemap.inspect

import com.altatix.client.response.MapLayer

/**
 * Which colour a layer carries. Layers with AI evidence take palette slots in list order;
 * the rest keep the fixed colour of their id, or neutral.
 */
class LayerTones(layers: List<MapLayer>) {

    private val tones: Map<String, String> = run {
        var next = 0
        // A repeated id keeps its last tone, though each copy still takes a palette slot.
        layers.associate { layer ->
            val tone = if (layer.evidence == "ai") {
                // next counts AI layers only, so with seven colours the eighth AI layer wraps back
                // to blue.
                PALETTE[next++ % PALETTE.size]
            } else {
                PATH[layer.id] ?: "neutral"
            }
            layer.id to tone
        }
    }

    /**
     * Ids missing from the constructor list still get their fixed colour, or neutral.
     */
    fun of(layer: String): String = tones[layer] ?: PATH[layer] ?: "neutral"

    companion object {
        private val PALETTE = listOf("blue", "green", "orange", "purple", "pink", "yellow", "red")
        private val PATH = mapOf(
            "api" to "blue",
            "middleware" to "purple",
            "service" to "green",
            "data" to "orange",
            "ui" to "pink",
            "external" to "yellow",
            "background" to "purple",
            "core" to "neutral",
            "utility" to "neutral",
            "config" to "neutral",
            "infra" to "yellow",
            "docs" to "blue",
            "test" to "neutral",
        )
    }
}
