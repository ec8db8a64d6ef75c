package com.altatix.cli

import com.altatix.ai.AiModels
import com.altatix.cache.CacheRegistry
import com.altatix.cache.DiskCache
import com.altatix.changes.GitChangeManager
import com.altatix.chatagent.ToolContext
import com.altatix.client.Json
import com.altatix.client.datatree.DataText
import com.altatix.client.fileview.FileText
import com.altatix.client.readme.DiagramFix
import com.altatix.client.readme.ReadmeClaims
import com.altatix.client.request.HealthRulingRequest
import com.altatix.client.workflow.WorkflowText
import com.altatix.codemap.CodeMapFacts
import com.altatix.codemap.DefaultCodeMapManager
import com.altatix.codemap.ExplainState
import com.altatix.codemap.datatree.DataTrees
import com.altatix.codemap.fileview.FileViews
import com.altatix.codemap.fileview.IndexCodeUses
import com.altatix.codemap.health.chat.HealthAgent
import com.altatix.codemap.readme.DiagramFixer
import com.altatix.codemap.readme.ReadmeVerifier
import com.altatix.codemap.workflow.WorkflowFile
import com.altatix.git.GitCommitStore
import com.altatix.sourceparser.SyntaxParser
import com.altatix.sourceparser.make.MakeTargets
import com.altatix.workspace.FolderWorkspace
import com.altatix.workspace.ProjectMapFacts
import com.altatix.workspace.WorkspaceException
import java.nio.file.Path
import kotlin.system.exitProcess
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking
import tools.jackson.module.kotlin.readValue

/**
 * The program's parts over one folder, joined as the start joins them: the folder opened in the
 * workspace, the code map manager with its database and knowledge files under [data], and the
 * file views, workflow and data readers, README checks, map facts and the health chat's tools over
 * the same folder. The model replies behind focus answers and topics are kept on disk under [data]
 * too, so a later run answers them again. [run] answers one command.
 */
class Codemap(folder: Path, models: AiModels, data: Path) : AutoCloseable {
    private val workspace = FolderWorkspace(folder)
    private val manager = DefaultCodeMapManager.create(
        dataDir = data,
        workspace = workspace,
        entries = { workspace.entries() },
        models = models,
        review = GitChangeManager(workspace.root),
        commits = GitCommitStore.GIT,
        estimate = { _, _, _, _ -> null },
    ).also { it.registerCaches(registry = CacheRegistry(), disk = DiskCache(data.resolve("cache"))) }
    private val files = { workspace.tree().files }
    private val read = { path: String -> runCatching { text(path) }.getOrNull() }
    private val views = FileViews(files, read, IndexCodeUses { workspace.index }) { workspace.root }
    private val verifier = ReadmeVerifier(files, read) { _, text ->
        runCatching { MakeTargets.read(SyntaxParser.parse("make", text)).map { it.name }.toSet() }.getOrDefault(emptySet())
    }
    private val workflows = WorkflowFile(files, read, verifier)
    private val fixer = DiagramFixer(models)
    private val facts: ProjectMapFacts = CodeMapFacts(manager)
    private val tools = HealthAgent({ manager }).tools
    private val context = object : ToolContext {}

    /** The text of a file of the folder; throws when there is none. */
    private fun text(path: String) = String(workspace.file(path), Charsets.UTF_8)

    /** Runs [command] with [args] and answers its result; the runs it starts are awaited. */
    suspend fun run(command: String, args: List<String>): Any? {
        fun arg(i: Int) = args.getOrNull(i) ?: throw WorkspaceException(400, "$command needs ${i + 1} argument(s); see the README.")
        fun file(i: Int) = FileText(arg(i), text(arg(i)))
        // A folder is named with a trailing slash ("/" is the root).
        fun folder(i: Int) = arg(i).endsWith("/")
        return when (command) {
            "map" -> manager.map(arg(0), args.getOrElse(1) { "" }, args.getOrNull(2)?.toInt() ?: 300, args.getOrNull(3).toBoolean())
            "file" -> manager.file(arg(0))
            "path" -> manager.path(arg(0), arg(1))
            "tour" -> manager.tour()
            "explain" -> manager.explain().let { manager.explainChanges.first { ExplainState.of(it.state) != ExplainState.RUNNING } }
            "explain-status" -> manager.explainStatus()
            "search" -> manager.search(arg(0), args.getOrNull(1)?.toInt() ?: 12)
            "domains" -> manager.domains()
            "map-domains" -> manager.mapDomains()
            "impact" -> manager.impact(args.getOrNull(0), args.getOrNull(1))
            "impact-of" -> manager.impactOf(arg(0))
            "insight" -> manager.insight(arg(0))
            "inspect" -> manager.inspect(arg(0), folder(0), arg(1), args.getOrNull(2).toBoolean())
            "focus" -> manager.focus(arg(0), folder(0), arg(1))
            "summarize" -> manager.summarize(arg(0), folder(0))
            "topics" -> manager.topics(arg(0), folder(0))
            "start" -> manager.start()
            "knowledge" -> manager.buildKnowledge()
            "hide-entry" -> manager.hideEntry(arg(0))
            "overview" -> manager.overview()
            "explain-overview" -> manager.explainOverview(arg(0), args.getOrNull(1).toBoolean())
                .let { manager.overviewChanges.map { manager.overview() }.first { it.parts[arg(0)]?.state != "reading" } }
            "patterns" -> manager.overviewPatterns()
            "people" -> manager.overviewPeople()
            "guide" -> manager.overviewGuide(arg(0))
            "health" -> manager.health()
            "refresh-health" -> manager.refreshHealth()
            "validate-health" -> manager.validateHealth(Json.mapper.readValue<List<HealthRulingRequest>>(arg(0)))
            "add-input" -> manager.addHealthInput(arg(0))
            "remove-input" -> manager.removeHealthInput(arg(0))
            "rule" -> manager.rule(Json.read<HealthRulingRequest>(arg(0)))
            "tool" -> tools.call(arg(0), Json.mapper.readTree(args.getOrElse(1) { "{}" }), context)
            "architecture" -> facts.architecture()
            "file-role" -> facts.fileRole(arg(0))
            "find-by-role" -> facts.findByRole(arg(0), args.getOrNull(1)?.toInt() ?: 10)
            "fact-summary" -> facts.summary(arg(0))
            "start-here" -> facts.startHere(args.getOrNull(0))
            "fact-impact" -> facts.impact(args.getOrNull(0))
            "fact-domains" -> facts.domains()
            "fact-path" -> facts.path(arg(0), arg(1))
            "compose" -> views.compose(file(0))
            "dockerfile" -> views.dockerfile(file(0))
            "nginx" -> views.nginx(file(0))
            "config" -> views.config(file(0))
            "makefile" -> views.makefile(file(0))
            "dependencies" -> views.dependencies(file(0))
            "gitignore" -> views.gitignore(file(0))
            "workflow" -> workflows.picture(WorkflowText(arg(0), text(arg(0))))
            "data-tree" -> DataTrees.tree(DataText(text(arg(0))))
            "readme" -> verifier.verify(Json.read<ReadmeClaims>(arg(0)))
            "fix-diagram" -> fixer.fix(Json.read<DiagramFix>(arg(0)))
            else -> throw WorkspaceException(400, "There is no command \"$command\"; see the README.")
        }
    }

    /** Stops the run [command] started (explain, knowledge, summarize), as when the program is interrupted. */
    fun stop(command: String, args: List<String>) {
        when (command) {
            "explain" -> manager.stopExplaining()
            "knowledge" -> manager.stopKnowledge()
            "summarize" -> args.firstOrNull()?.let { manager.stopSummarizing(it, it.endsWith("/")) }
        }
    }

    override fun close() = manager.close()
}

/**
 * `codemap <folder> <command> [args]`: answers one command over the folder as JSON. AI is set up
 * from the environment (see [AiModels.fromEnvironment]); the map's database and knowledge files
 * are kept in `CODEMAP_DATA` (`~/.codemap` when unset). Interrupting a run stops it.
 */
fun main(args: Array<String>) {
    if (args.size < 2) {
        System.err.println("usage: codemap <folder> <command> [args]  (commands: see the README)")
        exitProcess(2)
    }
    val data = System.getenv("CODEMAP_DATA")?.let(Path::of) ?: Path.of(System.getProperty("user.home"), ".codemap")
    val codemap = Codemap(Path.of(args[0]), AiModels.fromEnvironment(), data)
    val rest = args.drop(2)
    val stopping = Thread { codemap.stop(args[1], rest) }
    Runtime.getRuntime().addShutdownHook(stopping)
    val status = try {
        println(runBlocking { codemap.run(args[1], rest) }?.let(Json::write) ?: "null")
        0
    } catch (e: Exception) {
        System.err.println("${e.javaClass.simpleName}: ${e.message}")
        1
    }
    Runtime.getRuntime().removeShutdownHook(stopping)
    codemap.close()
    exitProcess(status)
}
