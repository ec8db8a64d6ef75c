package com.altatix.codemap

import com.altatix.ai.AiFailure
import com.altatix.ai.AiModels
import com.altatix.client.request.HealthRulingRequest
import com.altatix.client.response.OverviewPattern
import com.altatix.client.response.OverviewPeople
import com.altatix.client.response.OverviewResponse
import com.altatix.client.response.StartHereResponse
import com.altatix.codemap.health.HealthService
import com.altatix.codemap.health.HealthValidated
import com.altatix.codemap.knowledge.EntryFiles
import com.altatix.codemap.knowledge.KnowledgeBuild
import com.altatix.codemap.overview.OverviewService
import com.altatix.workspace.WorkspaceException
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.nio.file.Paths
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

class DefaultCodeMapManager(
    private val project: Project,
    private val scope: CoroutineScope,
    private val repository: RepositoryService =
        LocalRepositoryService(project) { file -> AppSettings.getInstance().ignoredExtensions },
    private val models: AiModels? = project.service(),
    private val knowledgeBuild: KnowledgeBuild? = null,
    private val overviews: OverviewService =
        RealOverviewService(models, repository, knowledgeBuild?.knowledge),
    private val healths: HealthService =
        RealHealthService(models, repository, Paths.get(project.basePath ?: "."), knowledgeBuild != null),
    private val knowledge: EntryFiles? = knowledgeBuild?.knowledge,
) : CodeMapManager, AutoCloseable {
    private val knowledgeRun = AtomicReference<Deferred<StartHereResponse>?>()
    override suspend fun buildKnowledge(): StartHereResponse {
        val live = knowledgeRun.get()
        if (live != null) {
            return live.await()
        }
        val run = scope.async(start = CoroutineStart.LAZY) {
            buildKnowledgeNow()
        }
        // Another caller started a build first: wait on that one instead.
        if (!knowledgeRun.compareAndSet(null, run)) {
            return knowledgeRun.get()?.await() ?: start()
        }
        run.invokeOnCompletion { knowledgeRun.compareAndSet(run, null) }
        run.start()
        return run.await()
    }
    private suspend fun buildKnowledgeNow(): StartHereResponse {
        val needed = models?.takeIf { m -> m.settings.available }
            ?: throw AiFailure("AI_OFF", "Set up AI in Settings to build the knowledge.")
        val logic = knowledgeBuild ?: throw WorkspaceException(404, "Knowledge is not kept here.")
        val map = current()
        val (mapped, ignore) = withContext(Dispatchers.IO, DefaultCodeMapManagerBuildKnowledgeNowClosure2(map, this))
        logic.run(needed, map, mapped, ignore)
        return start()
    }
    /** Stops a running knowledge build. */
    override fun stopKnowledge() {
        knowledgeBuild?.stop()
    }
    override suspend fun hideEntry(id: String): StartHereResponse {
        val files = knowledge ?: throw WorkspaceException(404, "Knowledge is not kept here.")
        val now = start()
        val entry = now.entries.find { e -> e.id == id }
            ?: throw WorkspaceException(404, "No entry $id")
        withContext(Dispatchers.IO, DefaultCodeMapManagerHideEntryClosure2(now, files, id, entry))
        return start()
    }
    override val overviewChanges: StateFlow<Long>
        get() = overviews.changes
    override suspend fun overview(): OverviewResponse = overviews.overview()
    override suspend fun explainOverview(part: String, fresh: Boolean): OverviewResponse =
        overviews.explain(part, fresh)
    override suspend fun overviewGuide(path: String): String = overviews.guide(path)
    override suspend fun overviewPatterns(): List<OverviewPattern> = overviews.patterns()
    override suspend fun overviewPeople(): OverviewPeople = overviews.people()
    override suspend fun health() = healths.health()
    override suspend fun refreshHealth() = healths.refresh()
    override suspend fun validateHealth(requests: List<HealthRulingRequest>): HealthValidated =
        healths.validate(requests)
    override suspend fun addHealthInput(text: String) = healths.addInput(text)
    override suspend fun removeHealthInput(id: String) = healths.removeInput(id)
    override val healthChanges: StateFlow<Long>
        get() = healths.changes
    override suspend fun rule(request: HealthRulingRequest) = healths.rule(request)
}
