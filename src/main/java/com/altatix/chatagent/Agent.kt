package com.altatix.chatagent

import tools.jackson.databind.JsonNode

/** A chat agent: its [instructions], its [tools] and at most [rounds] model/tool round trips per turn. */
interface Agent {
    val id: String
    val tools: ToolRegistry
    val rounds: Int
    val instructions: String
}

/** An agent's tools by name. */
class ToolRegistry(tools: List<AiTool>) {
    private val byName = tools.associateBy { it.name }

    /** Runs the tool called [name] with [args]; a name the agent has no tool for fails as a [ToolFailure]. */
    suspend fun call(name: String, args: JsonNode, context: ToolContext): ToolResult {
        val tool = byName[name] ?: throw ToolFailure("No tool $name.", "call one of ${byName.keys.joinToString()}.")
        return tool.call(args, context)
    }
}
