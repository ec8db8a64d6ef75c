package com.altatix.codemap.overview.pipeline

import com.altatix.client.response.OverviewJob
import com.altatix.client.response.OverviewWorkflow
import com.altatix.codemap.overview.parse.EnvironmentNames
import com.altatix.codemap.overview.parse.FileNames
import com.altatix.codemap.overview.parse.StepTag
import com.altatix.codemap.overview.parse.WorkflowSteps
import com.altatix.sourceparser.Grammars
import com.altatix.sourceparser.SyntaxNode
import com.altatix.sourceparser.SyntaxParser
import com.altatix.sourceparser.SyntaxTree

// Reads Jenkinsfiles (Groovy) into one workflow: each named stage becomes a job that follows the jobs
// before it, and the branches of a parallel block sit side by side.
class Jenkins : CiSystem {
    override val id = "jenkins"
    override val name = "Jenkins"

    override fun files(files: PipelineFiles): List<String> = files.files.filter(FileNames::isJenkinsfile)

    override fun read(file: String, files: PipelineFiles): List<CiRead> {
        Grammars.ensure(listOf(GRAMMAR))
        val reading = Reading(file, files, SyntaxParser.parse(GRAMMAR, files.text(file)))
        val top = statements(reading.tree.root)

        // The directives that aren't stages: triggers are what start it, the environment block supplies
        // pipeline-wide variables.
        val flat = top.flatMap { listOf(it) + body(it) }
        flat.forEach { block ->
            when (blockName(reading, block)) {
                "triggers" -> body(block).forEach { command ->
                    stepName(reading, command)?.let { TRIGGERS[it] }?.let(reading.triggers::add)
                }
                "environment" -> reading.variables.putAll(variables(reading, block))
            }
        }

        stages(reading, top, emptyList(), null)

        // With no stage at all, every step is read as one job.
        if (reading.jobs.isEmpty()) {
            val all = JobSteps()
            steps(reading, top, all, null)
            if (all.does.isEmpty() && all.unknown.isEmpty()) error("no stages or steps")
            reading.read[UNSTAGED] = all
            reading.jobs += OverviewJob(UNSTAGED, UNSTAGED, emptyList(), null, all.shown(file, 1), 1)
        }

        // The title is the name plus whatever follows `Jenkinsfile`, or else the file's folder:
        // `deploy/Jenkinsfile.gpu` -> "Jenkins · gpu".
        val folder = file.substringBeforeLast('/', "")
        val suffix = FileNames.name(file).removePrefix("Jenkinsfile").trim('.')
            .removeSuffix(".jenkinsfile").ifEmpty { folder }
        val title = if (suffix.isEmpty()) name else "$name · $suffix"

        val triggers = reading.triggers.toList()
        val deploying = reading.read.filterValues { it.deploys }.keys + reading.jobs.filter { it.environment != null }.map { it.id }
        val stage = Stages.of(title, triggers, reading.jobs, deploying.isNotEmpty())
        val placed = Stages.placed(reading.jobs, deploying, stage, listOf(title), reading.branches.toList())
        // This pipeline's apps come from the paths and images its steps use, and from its own folder.
        val apps = files.appsOf(reading.read.values.flatMap { it.paths } + listOfNotNull(folder.ifEmpty { null }),
            reading.read.values.flatMap { it.images })

        return listOf(CiRead(OverviewWorkflow(file, title, triggers, placed, stage, apps = apps, system = id), reading.read))
    }

    private class Reading(val file: String, val files: PipelineFiles, val tree: SyntaxTree) {
        val jobs = ArrayList<OverviewJob>()
        val read = LinkedHashMap<String, JobSteps>()
        val triggers = linkedSetOf<String>()
        val branches = linkedSetOf<String>()
        val variables = HashMap<String, String>()
        fun text(node: SyntaxNode): String = tree.text(node)
    }

    // Walk commands in order, carrying the jobs just added: a stage or a parallel group sits on top of
    // them, a later stage follows. `dir` scopes its contents, so paths inside it resolve against it.
    private fun stages(reading: Reading, commands: List<SyntaxNode>, previous: List<String>, directory: String?): List<String> =
        commands.fold(previous) { last, command ->
            when (blockName(reading, command)) {
                "stage" -> stage(reading, command, last, directory)
                "parallel" -> body(command)
                    .flatMap { if (blockName(reading, it) == "stage") stage(reading, it, last, directory) else stages(reading, listOf(it), last, directory) }
                    .ifEmpty { last }
                "dir" -> stages(reading, body(command), last, argument(reading, command) ?: directory)
                null -> last
                else -> stages(reading, body(command), last, directory)
            }
        }

    private fun stage(reading: Reading, command: SyntaxNode, previous: List<String>, directory: String?): List<String> {
        val title = argument(reading, command) ?: return stages(reading, body(command), previous, directory)
        val inside = body(command)

        val into = JobSteps()
        steps(reading, inside, into, directory)

        // A stage holding stages is a container; its children are the jobs, so it isn't one of its own.
        val nested = inside.any { it.walk().any { stage -> stage !== command && stage.kind in COMMANDS && blockName(reading, stage) == "stage" } }
        if (nested && into.does.isEmpty() && into.unknown.isEmpty()) {
            return stages(reading, inside, previous, directory)
        }

        // What this stage targets: the first shared environment variable set in its environment block,
        // or in the pipeline's when the stage deploys.
        val variables = inside.filter { blockName(reading, it) == "environment" }.flatMap { variables(reading, it).entries }
            .associate { it.key to it.value }
        val environment = PipelineFiles.ENVIRONMENT_VARIABLES.firstNotNullOfOrNull { name ->
            (variables[name]
                ?: reading.variables[name]?.takeIf { into.deploys })
                ?.let(EnvironmentNames::of)
        }

        // A when-block inside the stage adds to what triggers the whole pipeline.
        inside.filter { blockName(reading, it) == "when" }.flatMap(::body).forEach { condition ->
            when (stepName(reading, condition)) {
                "branch" -> literal(reading, condition.children)?.takeUnless { '*' in it }
                    ?.let { reading.triggers += Triggers.pushTo(listOf(it)); reading.branches += it }
                "changeRequest" -> reading.triggers += "pull request"
                "tag", "buildingTag" -> reading.triggers += "tag"
            }
        }

        // Stage names can repeat; later copies are numbered so none replaces an earlier one.
        var id = title
        var n = 2
        while (reading.read.containsKey(id)) id = "$title (${n++})"
        reading.read[id] = into
        reading.jobs += OverviewJob(id, title, previous, environment, into.shown(reading.file, command.startLine), command.startLine)
        return if (nested) stages(reading, inside, listOf(id), directory) else listOf(id)
    }

    private fun steps(reading: Reading, commands: List<SyntaxNode>, into: JobSteps, directory: String?) {
        for (command in commands) when (val block = blockName(reading, command)) {
            in STAGED, in SETTINGS -> {}
            // `dir` records its path, and the steps inside it run there.
            "dir" -> {
                // A relative folder lies inside the one around it.
                val dir = argument(reading, command)?.let { if (directory == null || it.startsWith('/')) it else "$directory/$it" }
                dir?.let(into.paths::add)
                steps(reading, body(command), into, dir ?: directory)
            }
            // A plain step.
            null -> {
                when (val name = stepName(reading, command)) {
                    in SHELLS -> script(reading, command)?.let { reading.files.scripts.run(it, directory, into) }
                    "input" -> into.add(WorkflowSteps.APPROVAL)
                    "build" -> into.add(StepTag("dispatch", "starts " + (script(reading, command)?.let { "the $it job" } ?: "another job"), "jenkins"))
                    in BUILT_IN, null -> {}
                    else -> into.unknown += name!!
                }
            }
            // Any other block: its steps are still the job's steps.
            else -> steps(reading, body(command), into, directory)
        }
    }

    // The commands among a node's children, and those of a command's block.
    private fun statements(node: SyntaxNode): List<SyntaxNode> = node.children.filter { it.kind in COMMANDS }
    private fun body(command: SyntaxNode): List<SyntaxNode> = command.child("block")?.let(::statements).orEmpty()

    private fun name(reading: Reading, node: SyntaxNode?): String? =
        // A bare call like `checkout scm` is `unit(func(arg_block))`; the step's name is the identifier
        // in the unit or in its func.
        node?.takeIf { it.kind == "unit" }
            ?.let { it.child("identifier") ?: it.child("func")?.child("identifier") }
            ?.let(reading::text)

    // `name { ... }` is a block; everything else is a step.
    private fun blockName(reading: Reading, command: SyntaxNode): String? = name(reading, command.child("block")?.children?.firstOrNull())
    private fun stepName(reading: Reading, command: SyntaxNode): String? = when {
        command.child("block") != null -> null
        else -> name(reading, command.children.firstOrNull())
    }

    // A block's string argument, as in `stage('Build') { ... }`.
    private fun argument(reading: Reading, command: SyntaxNode): String? =
        command.child("block")?.children?.firstOrNull()?.child("func")?.child("arg_block")
            ?.let { literal(reading, it.children) }

    private fun script(reading: Reading, command: SyntaxNode): String? {
        // `sh 'terraform plan'` is a step whose body is an expression list; `sh(script: '...')` a call.
        // In a call, the script is the literal after a named `script:` or `job:` argument, if there is one.
        val args = command.children.firstOrNull()?.child("func")?.child("arg_block")?.children
        if (args != null) {
            val named = args.indexOfFirst { it.kind == "unit" && name(reading, it) in NAMED_SCRIPT }
            return literal(reading, if (named < 0) args else args.drop(named + 1))
        }
        return literal(reading, command.children)
    }

    // The text of the first run of string nodes without its quotes; null when it isn't quoted or is blank.
    private fun literal(reading: Reading, nodes: List<SyntaxNode>): String? {
        val at = nodes.indexOfFirst { it.kind == "string" }
        if (at < 0) return null
        val strings = nodes.drop(at).takeWhile { it.kind == "string" }
        val text = String(reading.tree.bytes, strings.first().startByte, strings.last().endByte - strings.first().startByte, Charsets.UTF_8).trim()
        val quote = QUOTES.firstOrNull { text.length >= it.length * 2 && text.startsWith(it) && text.endsWith(it) } ?: return null
        return text.substring(quote.length, text.length - quote.length).takeIf(String::isNotBlank)
    }

    // `environment { KEY = 'value' }` -> KEY to value; values that interpolate (`$`) are left out.
    private fun variables(reading: Reading, block: SyntaxNode): Map<String, String> =
        body(block).mapNotNull { assignment ->
            val key = name(reading, assignment.children.firstOrNull()) ?: return@mapNotNull null
            val value = literal(reading, assignment.children)
            value?.takeIf { '$' !in it }?.let { key to it }
        }.toMap()

    private companion object {
        const val FILE = "Jenkinsfile"
        const val GRAMMAR = "groovy"
        const val UNSTAGED = "pipeline" // every step directly in the pipeline block, and no stage

        val COMMANDS = setOf("command", "end_command")
        // Quoted strings are tried longest first so `'''` isn't read as `'`.
        val QUOTES = listOf("'''", "\"\"\"", "'", "\"")
        val SHELLS = setOf("sh", "bat", "powershell", "pwsh")
        // The keyword a command takes instead of a bare script: `sh(script: '...')`.
        val NAMED_SCRIPT = setOf("script", "job")
        // Blocks that structure stages; they are not read as steps.
        val STAGED = setOf("stage", "stages", "parallel")
        // Directives that configure a stage or the pipeline; they are not read as steps either.
        val SETTINGS = setOf("when", "environment", "agent", "options", "tools", "parameters", "triggers", "post", "libraries")

        val TRIGGERS = mapOf("pollSCM" to "push", "cron" to "on a schedule", "githubPush" to "push")

        // Steps and keywords that are known, so they are not counted as unknown steps.
        val BUILT_IN = setOf(
            "echo", "checkout", "git", "junit", "archiveArtifacts", "stash", "unstash", "cleanWs",
            "deleteDir", "error", "sleep", "println", "retry", "timeout", "timestamps", "ansiColor", "mail",
            "emailext", "slackSend", "step", "tool", "isUnix", "pwd", "properties", "env",
            "if", "else", "try", "catch", "finally", "for", "while", "library", "node",
            "writeFile", "readFile", "fileExists", "publishHTML", "catchError", "unstable", "milestone",
            // Statement keywords that parse as commands: `def`, `return`
            "def", "return",
            // Agent keywords that parse as commands.
            "agent", "any", "label", "none",
        )
    }
}
