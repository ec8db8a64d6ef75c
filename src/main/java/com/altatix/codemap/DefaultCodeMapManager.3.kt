package com.altatix.codemap

import com.altatix.ai.AiFailure
import com.altatix.ai.AiModels
import com.altatix.client.response.InspectResponse
import com.altatix.codemap.inspect.built.ScopeTopic
import com.altatix.workspace.WorkspaceException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DefaultCodeMapManager internal constructor(
    private val sources: SessionSources,
    internal val models: AiModels?,
    private val summaries: PageSummaries,
    private val suggestions: TopicSuggestions,
    private val fixedMap: CodeMap?,
    private val selection: (() -> SessionSelection)?,
) : CodeMapManager, AutoCloseable {
    override suspend fun summarize(path: String, folder: Boolean): InspectResponse {
        val ai = models?.takeIf { it.settings.available }
            ?: throw AiFailure("AI_OFF", "Set up AI in Settings to write summaries.")
        val scored = current()
        val rel = path.trim('/')
        val file = if (!folder) {
            scored.files[rel]?.takeIf { it.language != null }
                ?: throw WorkspaceException(404, "That file is not on the map")
        } else null

        val ok = summaries.write(ai, scored, rel, folder, file)
        val inspection = inspect(rel, folder, "summary")
        return if (ok) inspection else inspection.copy(summary = inspection.summary?.copy(status = "failed"))
    }

    override fun stopSummarizing(path: String, folder: Boolean) {
        summaries.stop(path.trim('/'), folder)
    }

    override suspend fun topics(path: String, folder: Boolean): List<ScopeTopic> {
        val scored = current()
        val rel = path.trim('/')
        val found = withContext(Dispatchers.IO, DefaultCodeMapManagerTopicsFoundClosure(scored, this, rel, folder))
        val ai = models?.takeIf { it.settings.available }
        if (!folder || ai == null) return found
        // Model topics are already present, so no suggestions are requested.
        if (found.any { it.source == "model" }) return found

        val suggested = suggestions.suggest(ai, scored, rel)
        val byId = found.associateBy { it.topic.id }
        val enriched =
            suggested.map { topic ->
                val hardMatch = byId[topic.topic.id]
                if (hardMatch != null) {
                    topic.copy(
                        places = topic.places + hardMatch.places.filter { place ->
                            topic.files.none { it == place.file }
                        },
                    )
                } else {
                    topic
                }
            }
        val soloed = found.filter { f ->
            suggested.none { it.topic.id == f.topic.id }
        }
        return enriched + soloed
    }

}
