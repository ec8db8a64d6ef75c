package com.altatix.codemap.overview.pipeline

import com.altatix.client.response.OverviewTech
import com.altatix.codemap.overview.parse.ShellCommand
import com.altatix.codemap.overview.parse.StepTag

/**
 * What a job DOES.
 */
class JobSteps {
    /**
     * Keyed by tag id and kept in insertion order, so shown() lists tags as first seen.
     */
    val does: LinkedHashMap<String, StepTag> = LinkedHashMap()
    val unknown: ArrayList<String> = ArrayList()
    val paths: ArrayList<String> = ArrayList()
    val images: ArrayList<String> = ArrayList()
    val charts: ArrayList<String> = ArrayList()
    var starts: String? = null
    val commands: ArrayList<ShellCommand> = ArrayList()
    val actions: ArrayList<String> = ArrayList()

    val deploys: Boolean get() = does.values.any { it.deploys }

    /**
     * The first tag for an id wins; later ones with the same id are ignored.
     */
    fun add(tag: StepTag) { does.putIfAbsent(tag.id, tag) }

    /**
     * What this job shows on the map.
     */
    fun shown(file: String, line: Int): List<OverviewTech> {
        val techs = does.values.map {
            OverviewTech(it.id, it.name, "infra", it.icon, file, line)
        }
        if (techs.isEmpty()) {
            // A job we could not read still shows what it ran, so the reader can tell the
            // difference between "does nothing" and "does something we don't recognise".
            return unknown.distinct().take(UNKNOWN_SHOWN).map {
                OverviewTech("run:$it", "runs `$it`", "infra", null, file, line)
            }
        }
        return techs
    }

    private companion object {
        const val UNKNOWN_SHOWN = 2
    }
}
