package com.altatix.codemap

import com.altatix.codemap.knowledge.ConceptWriter
import com.altatix.codemap.knowledge.StartPage
import kotlinx.coroutines.CoroutineScope

/**
 * Builds one start page part per group of the map: its path, file count, total lines and the first
 * line of its stored summary, if any. Returns them paired with the stored insights of the map's root.
 */
internal class DefaultCodeMapManagerBuildKnowledgeNowClosure2(
    private val map: CodeMap,
    private val manager: DefaultCodeMapManager,
) : suspend (CoroutineScope) -> Pair<List<ConceptWriter.Part>, Map<String, StoredInsight>> {
    override suspend fun invoke(scope: CoroutineScope): Pair<List<ConceptWriter.Part>, Map<String, StoredInsight>> {
        // One part per group, in the order StartPage.groups returns them. A group with no stored
        // summary, or with an empty one, is kept and gets a null summary.
        val parts = StartPage.groups(map).map { group ->
            ConceptWriter.Part(
                group.path,
                group.files.size,
                group.files.sumOf { it.lines },
                manager.store.summary(map.root, group.path, true)?.what?.firstOrNull()?.text,
            )
        }
        // Insights are read once for the whole root, not once per group.
        return parts to manager.store.insights(map.root)
    }
}
