/*
 * Reads a GitLab CI configuration into one overview workflow per file, following local includes
 * and child-pipeline triggers. `reached` walks files breadth-first from the roots, and `read`
 * builds a template map from every reachable file. Each job is resolved against that map through
 * `extends`, its script lines are run through `files.scripts` to collect step tags, and its
 * triggers are taken from `rules` or `only`. Defaults and `workflow:` settings come only from the
 * file and its own includes, while templates are shared across the whole reachable set. `Stages`
 * then places the jobs.
 */
package com.altatix.codemap.overview.pipeline

import com.altatix.client.response.OverviewJob
import com.altatix.client.response.OverviewWorkflow
import com.altatix.codemap.overview.parse.Conditions
import com.altatix.codemap.overview.parse.EnvironmentNames
import com.altatix.codemap.overview.parse.FileNames
import com.altatix.codemap.overview.parse.StepTag
import com.altatix.codemap.overview.parse.YamlNode

/**
 * `.gitlab-ci.yml` plus the files it includes locally. Jobs are listed by YAML key;
 * hidden jobs (`.template`) and reserved keys are excluded.
 */
internal class GitlabCi : CiSystem {
    override val id = "gitlab"
    override val name = "GitLab CI"

    /**
     * Order is breadth-first discovery, so a root comes before the files it includes.
     */
    override fun files(files: PipelineFiles): List<String> = reached(files).keys.toList()

    /**
     * Files reached from the entry points ([from]), with whether something triggers them as a child;
     * with [children] false, only what [from] includes.
     */
    private fun reached(
        files: PipelineFiles,
        from: List<String> = ROOTS,
        children: Boolean = true,
    ): Map<String, Boolean> {
        // Insertion order gives the discovery order; the flag recorded on first sight is kept, so
        // a file reached by an include before a trigger stays non-child.
        val found = linkedMapOf<String, Boolean>()
        val queue = ArrayDeque(from.filter(files.known::contains).map { it to false })
        while (queue.isNotEmpty()) {
            val (file, child) = queue.removeFirst()
            // The visited check stops include cycles, such as two files including each other.
            if (!found.containsKey(file)) {
                found.put(file, child)
                // A file with no parsed YAML is still listed but not expanded.
                val root = files.yaml(file) ?: continue
                // Included files inherit the includer's flag, so whatever a child pipeline
                // includes also counts as child.
                queue += locals(root.get("include")).filter(files.known::contains).map { it to child }
                if (children) queue +=
                    root.children
                        .flatMap { locals(it.at("trigger", "include")) }
                        .filter(files.known::contains)
                        .map { it to true }
            }
        }
        return found
    }

    /** Local includes only, as project-relative paths with any leading `/` removed. */
    private fun locals(include: YamlNode?): List<String> {
        if (include == null) return emptyList()
        // An entry is a bare path or a mapping with `local`; anything containing `://` is dropped,
        // and `/ci/build.yml` becomes `ci/build.yml`.
        return (if (include.list) include.children else listOf(include)).mapNotNull { item ->
            (item.text ?: item.get("local")?.text)
                ?.takeIf { "://" !in it }
                ?.trimStart('/')
        }
    }

    override fun read(
        file: String,
        files: PipelineFiles,
    ): List<CiRead> {
        // Throws IllegalStateException when the file is missing or its top level is not a mapping.
        val root = checkNotNull(files.yaml(file)?.takeIf { it.mapping }) { "not a mapping" }
        val reachable = reached(files)
        val all = reachable.keys.mapNotNull(files::yaml)
        // The file and what it includes: the settings of a parent or child pipeline are not its own.
        val own = reached(files, from = listOf(file), children = false).keys.mapNotNull(files::yaml)
        // Keyed by every top-level mapping key in any reachable file; on duplicate keys `toMap`
        // keeps the last file in discovery order.
        val templates =
            all
                .flatMap { it.children }
                .mapNotNull { child -> child.key?.takeIf { child.mapping }?.let { it to child } }
                .toMap()

        // The first own file in discovery order with `default.before_script` or a top-level
        // `before_script` supplies it, so the file itself wins over its includes.
        val before =
            lines(
                own.firstNotNullOfOrNull { it.at("default", "before_script") ?: it.get("before_script") },
                templates,
            )
        val always = rules(own.firstNotNullOfOrNull { it.at("workflow", "rules") })
        val read = linkedMapOf<String, JobSteps>()
        val starts = mutableListOf<Pair<String, String?>>()
        val paths = mutableListOf<String>()
        val images = mutableListOf<String>()
        // Set when any job has no recognised start condition, meaning it runs on every push.
        var everyPush = false
        val jobs =
            root.children.mapNotNull { entry ->
                val id =
                    entry.key
                        ?.takeIf { !it.startsWith(".") && it !in RESERVED }
                        ?: return@mapNotNull null
                // Hidden keys, reserved keywords and scalar entries are not jobs.
                if (!entry.mapping) return@mapNotNull null
                val job = resolved(entry, templates, EXTENDS_DEPTH)
                val trigger = job.get("trigger")
                // Checked after resolution, so a script inherited through `extends` keeps the job.
                if (job.get("script") == null && trigger == null) return@mapNotNull null

                val steps = JobSteps()
                // A job's own `before_script` replaces the default rather than adding to it.
                val script =
                    (if (job.get("before_script") == null) before else lines(job.get("before_script"), templates)) +
                        lines(job.get("script"), templates)
                files.scripts.run(script.joinToString("\n"), null, steps)
                if (id == PAGES) steps.add(StepTag("pages", "publishes GitLab Pages", "gitlab", true))

                // Only the first known local child include is linked; a remote or project trigger
                // falls to the `dispatch` branch.
                val child = locals(trigger?.get("include")).firstOrNull(files.known::contains)
                when {
                    child != null ->
                        steps.add(
                            StepTag(
                                "calls",
                                "runs ${FileNames.name(child).substringBeforeLast('.')}",
                                "gitlab",
                            ),
                        )

                    trigger != null ->
                        steps.add(StepTag("dispatch", "starts another project's pipeline", "gitlab"))
                }
                read[id] = steps
                paths += changes(job) + steps.paths
                images += steps.images

                // If both `rules` and `only` give nothing, the job is unconditional.
                val started = rules(job.get("rules")) + only(job.get("only"))
                if (started.isEmpty()) everyPush = true
                starts += started

                // A written name containing a variable falls back to a known environment variable.
                val environment =
                    job
                        .get("environment")
                        ?.let { e -> if (e.mapping) e.get("name")?.value?.takeIf { e.get("action")?.value !in NOT_DEPLOYS } else e.value }
                        ?.trim()
                        .orEmpty()
                        .takeIf { it.isNotEmpty() && '$' !in it }
                        ?: PipelineFiles.ENVIRONMENT_VARIABLES.firstNotNullOfOrNull { key ->
                            // A global `variables:` entry counts only for a job that deploys.
                            (
                                job.at("variables", key)
                                    ?: root.at("variables", key)?.takeIf { steps.deploys }
                            )?.text
                                ?.takeIf { '$' !in it }
                                ?.let(EnvironmentNames::of)
                        }

                // The YAML key serves as both id and display name.
                OverviewJob(
                    id,
                    id,
                    needs(job.get("needs")),
                    environment,
                    steps.shown(file, entry.line),
                    entry.line,
                    child,
                )
            }

        // A name holding a variable is skipped; a non-root file without a name gets its file name
        // without extension appended, such as `GitLab CI · deploy` for `deploy.yml`.
        val name =
            root.at("workflow", "name")?.text?.takeIf { '$' !in it }
                ?: if (file in ROOTS) this.name else "${this.name} · ${FileNames.name(file).substringBeforeLast('.')}"
            // A file reached only as a child pipeline has "called by another workflow" as its
            // unconditional start instead of push.
            val unconditional = if (reachable[file] == true) "called by another workflow" else "push"
            // `workflow: rules` override the per-job starts entirely when present.
            val starting = (if (always.isEmpty()) starts else always).map { it.first }
            val extra = if (everyPush && always.isEmpty()) listOf(unconditional) else emptyList()
            // Example: one job with a tag rule and one with no rules give ["tag", "push"]; no jobs
            // and no workflow rules give just the unconditional start.
            val triggers = (starting + extra).distinct().ifEmpty { listOf(unconditional) }
            // A job counts as deploying by its step tags or by having an environment.
            val deploying = read.filterValues { it.deploys }.keys + jobs.filter { it.environment != null }.map { it.id }
            val stage = Stages.of(name, triggers, jobs, deploying.isNotEmpty())
            // Only non-default branch names (second pair items) go to placement.
            val placed =
                Stages.placed(
                    jobs,
                    deploying,
                    stage,
                    listOf(name),
                    (starts + always).mapNotNull { it.second },
                )
        return listOf(
            CiRead(
                OverviewWorkflow(file, name, triggers, placed, stage, apps = files.appsOf(paths, images), system = id),
                read,
            ),
        )
        }

    /** Paths a job limits itself to, from `rules: changes` and `only: changes`. */
    private fun changes(job: YamlNode): List<String> {
        // `rules: changes` may be a list or a mapping with `paths`.
        val ruled =
            job.get("rules")?.children.orEmpty().flatMap { rule ->
                rule.get("changes")?.let { c -> PipelineFiles.strings(if (c.mapping) c.get("paths") else c) } ?: emptyList()
            }
        return ruled + PipelineFiles.strings(job.at("only", "changes"))
    }

    private fun resolved(
        job: YamlNode,
        templates: Map<String, YamlNode>,
        depth: Int,
    ): YamlNode {
        // `extends` may be one name or a list; names with no template are dropped.
        val parents = PipelineFiles.strings(job.get("extends")).mapNotNull(templates::get)
        // The depth limit also ends `extends` cycles, leaving the job unresolved at that level.
        if (parents.isEmpty() || depth == 0) return job
        // `add` returns false for keys already present, so the job's own keys win; parents are
        // walked in reverse, so with `extends: [.a, .b]` a `script` from `.b` beats one from `.a`.
        val names = job.children.mapTo(HashSet(), YamlNode::key)
        val inherited =
            parents
                .asReversed()
                .flatMap { resolved(it, templates, depth - 1).children }
                .filter { it.key != "extends" && names.add(it.key) }
        // The merged node keeps the job's key and line but has no scalar value.
        return YamlNode(job.key, job.line, null, job.children + inherited)
    }

    /** A step list is a string, a list of strings, or a `- !reference [job, step]` pointing at another job's step. */
    private fun lines(
        script: YamlNode?,
        templates: Map<String, YamlNode>,
        depth: Int = EXTENDS_DEPTH,
    ): List<String> {
        if (script == null) return emptyList()
        script.value?.let { return listOf(it) }
        return script.children.flatMap { item ->
            val isPair = item.list && item.children.size == 2 && item.children.all { it.value != null }
            val reference =
                if (isPair) {
                    item.children[
                        1,
                    ].value?.let { child -> item.children[0].value?.let(templates::get)?.get(child) }
                } else {
                    null
                }
            when {
                item.value != null -> listOf(item.value)
                reference != null && depth > 0 -> lines(reference, templates, depth - 1)
                // A nested list that is not a resolvable reference is flattened into its own
                // lines.
                item.list && depth > 0 -> lines(item, templates, depth - 1)
                // Nothing to follow, or the depth limit is reached.
                else -> emptyList()
            }
        }
    }

    /**
     * Each `needs` entry is a job name or a mapping with `job`.
     */
    private fun needs(node: YamlNode?): List<String> = node?.children.orEmpty().mapNotNull { it.text ?: it.get("job")?.text }

    private fun rules(rules: YamlNode?): List<Pair<String, String?>> =
        rules?.children
            ?.filter { it.get("when")?.value != "never" }
            ?.mapNotNull { rule ->
                val required = Conditions.read(rule.get("if")?.text ?: return@mapNotNull null)
                val branch =
                    required.equalValue("CI_COMMIT_BRANCH") ?: required.equalValue("CI_COMMIT_REF_NAME")
                val branchName = branch?.let { if (it == "CI_DEFAULT_BRANCH") DEFAULT_BRANCH else it }
                val source = required.equalValue("CI_PIPELINE_SOURCE")
                // Branches are checked in order, so a tag condition wins over a source;
                // `$CI_PIPELINE_SOURCE == "push" && $CI_COMMIT_BRANCH == "main"` yields a push to
                // main with branch `main`.
                when {
                    required.isSet("CI_COMMIT_TAG") -> "tag" to null

                    source == "merge_request_event" ||
                        required.isSet("CI_MERGE_REQUEST_IID") ||
                        required.isSet("CI_MERGE_REQUEST_ID") -> "merge request" to null

                    source == "schedule" -> "on a schedule" to null

                    source == "web" -> "manual" to null

                    source in CALLED -> "called by another workflow" to null

                    // The default branch is shown as push text but gives no branch for placement.
                    branchName != null -> Triggers.pushTo(listOf(branchName)) to branchName.takeUnless { it == DEFAULT_BRANCH }

                    source == "push" -> "push" to null

                    else -> return@mapNotNull null // No recognised trigger in the condition.
                }
            }.orEmpty()

    /** `only:` is the older form: a mix of ref names, the keywords `branches tags web api schedules pushes`, and forwarded sources. */
    private fun only(only: YamlNode?): List<Pair<String, String?>> {
        // `only` may be a list or a mapping with `refs`.
        val refs = PipelineFiles.strings(if (only?.mapping == true) only.get("refs") else only)
        return refs.map { ref ->
            when (ref) {
                "tags" -> "tag" to null

                "merge_requests" -> "merge request" to null

                "schedules" -> "on a schedule" to null

                "web" -> "manual" to null

                "triggers", "pipelines", "api" -> "called by another workflow" to null

                "branches", "pushes" -> "push" to null

                else -> if (ref.startsWith("/")) "push" to null else Triggers.pushTo(listOf(ref)) to ref
            }
        }
    }

    /**
     * Only the first `==` comparison on the variable is used.
     */
    private fun List<Conditions.Comparison>.equalValue(name: String): String? =
        firstOrNull { it.name == name && it.operator == "==" }?.value

    /**
     * A regex match such as `$CI_COMMIT_TAG =~ /^v/` also counts as the variable being set.
     */
    private fun List<Conditions.Comparison>.isSet(name: String): Boolean = any { it.name == name && it.operator in setOf("set", "=~") }

    private companion object {
        /**
         * Entry points are tried under both extensions.
         */
        val ROOTS = listOf(".gitlab-ci.yml", ".gitlab-ci.yaml")
        /**
         * Top-level keywords that are never jobs.
         */
        val RESERVED =
            setOf(
                "stages",
                "variables",
                "include",
                "default",
                "workflow",
                "image",
                "services",
                "before_script",
                "after_script",
                "cache",
                "spec",
                "types",
            )
        /**
         * Environment actions that do not deploy, so their environment name is ignored.
         */
        val NOT_DEPLOYS = setOf("stop", "prepare", "verify", "access")
        /**
         * Pipeline sources meaning another pipeline or an API call started this one.
         */
        val CALLED = setOf("trigger", "pipeline", "parent_pipeline", "api")
        const val PAGES = "pages"
        const val DEFAULT_BRANCH = "the default branch"
        /**
         * Shared limit on `extends` nesting and on `!reference` and nested-list following in
         * scripts.
         */
        const val EXTENDS_DEPTH = 5
    }
}
