/*
 * Answers an inspect request for one path by choosing a map snapshot, building a file or folder
 * inspector over it, and returning either a summary or one named section. Both branches read the
 * same snapshot, workspace, descriptions and LLM flag. They differ in the store lookups they pass
 * to the inspector. The response is built first, and the rebuilding flag is added to it in the
 * last step.
 */
package com.altatix.codemap

import com.altatix.client.response.InspectResponse
import com.altatix.codemap.inspect.FileInspector
import com.altatix.codemap.inspect.FolderInspector
import kotlinx.coroutines.CoroutineScope

/** Inspects one file or one folder and answers the requested section. */
internal class DefaultCodeMapManagerInspectClosure2(
    private val stale: Boolean,
    private val manager: DefaultCodeMapManager,
    private val path: String,
    private val folder: Boolean,
    private val section: String,
) : suspend (CoroutineScope) -> InspectResponse {
    override suspend fun invoke(scope: CoroutineScope): InspectResponse {
        val shown = if (stale) manager.builds.shown() else MapBuilds.Shown(manager.current(), false)
        val map = shown.map
        // Leading and trailing slashes are removed, so "/src/a.kt/" and "src/a.kt" inspect the
        // same path, and this trimmed form is echoed back as the response path.
        val normalized = path.trim('/')
        // LLM-backed content is on only if models, settings and available are all non-null and
        // available is true; any null in the chain gives false.
        val llm = manager.models?.settings?.available == true
        // `stale` may answer from the last built map while a rebuild runs;
        // otherwise the current map is read and rebuilding is reported as false.
        val response =
            if (!folder) {
                // Insights are loaded for the snapshot's root and are used only by the file
                // inspector; the folder branch never fetches them.
                val insights = manager.store.insights(map.root)
                val inspector =
                    FileInspector(
                        map,
                        insights,
                        manager.workspace,
                        llm,
                        { manager.store.summary(map.root, it, false) },
                        manager.descriptions,
                    )
                // Only the exact string "summary" takes this branch, and its response carries an
                // empty sections list; every other section name goes to section().
                if (section == "summary") {
                    InspectResponse(path = normalized, folder = false, section = section, snapshot = map.snapshot, sections = emptyList(), summary = inspector.summary(normalized))
                } else {
                    InspectResponse(path = normalized, folder = false, section = section, snapshot = map.snapshot, sections = inspector.section(normalized, section))
                }
            } else {
                val inspector =
                    FolderInspector(
                        map,
                        manager.workspace,
                        llm,
                        { manager.store.summary(map.root, it, true) },
                        { manager.store.summary(map.root, it, false) },
                        manager.descriptions,
                    )
                if (section == "summary") {
                    InspectResponse(path = normalized, folder = true, section = section, snapshot = map.snapshot, sections = emptyList(), summary = inspector.summary(normalized))
                } else {
                    InspectResponse(path = normalized, folder = true, section = section, snapshot = map.snapshot, sections = inspector.section(normalized, section))
                }
            }
        // Neither branch sets rebuilding, so this copy is what makes the response report the
        // chosen snapshot's flag.
        return response.copy(rebuilding = shown.rebuilding)
    }
}
