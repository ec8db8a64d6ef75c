package com.altatix.client.response

/** A technology an app is built with or a job step uses, with the line that shows it. */
data class OverviewTech(
    val id: String,
    val name: String,
    val role: String,
    val icon: String?,
    val file: String,
    val line: Int,
    val share: Double? = null,
)

/** The container image an app is shipped in: its base, ports and start command. */
data class OverviewContainer(val file: String, val line: Int, val base: String?, val ports: List<String>, val start: String?)

/** One app (or library, or test suite) of the codebase and how it is built. */
data class OverviewApp(
    val id: String,
    val name: String,
    val path: String,
    val kind: String,
    val group: String?,
    val buildFile: String,
    val languages: List<StartLanguage>,
    val stack: List<OverviewTech>,
    val libraries: List<String>,
    val routes: Int,
    val sockets: Int,
    val archetype: String,
    val decidedBy: KnowledgeEvidence?,
    val container: OverviewContainer? = null,
    val icon: String? = null,
    val coverImage: String? = null,
    val role: String? = null,
    val what: String? = null,
    val saidBy: KnowledgeEvidence? = null,
)

/** One author and their commits. */
data class OverviewPerson(val name: String, val email: String, val commits: Int)

/** Who works on one app: its commits, the last one's time, and the top authors. */
data class OverviewAppPeople(val commits: Int, val lastCommit: Long?, val top: List<OverviewPerson>)

/** Who works on the codebase in the recent window, overall and by app. */
data class OverviewPeople(val windowDays: Int, val overallAuthors: Int, val overallCommits: Int, val byApp: Map<String, OverviewAppPeople>)

/** A guide file written for AI agents (rules, skills, instructions). */
data class OverviewAiGuide(val tool: String, val kind: String, val path: String, val title: String, val description: String?)

/** The product's name, tagline, images and website. */
data class OverviewBrand(
    val name: String?,
    val tagline: String?,
    val icon: String?,
    val iconDark: String?,
    val cover: String?,
    val favicon: String?,
    val screens: List<String>,
    val website: String? = null,
)

/** A way into an app: a route, a command, a job, with its evidence. */
data class OverviewEntryPoint(val app: String, val kind: String, val name: String, val detail: String?, val evidence: KnowledgeEvidence)

/** Entry points of one kind grouped together, with the name, purpose and promises a model gave them. */
data class OverviewEntryGroup(
    val key: String,
    val app: String,
    val kind: String,
    val title: String,
    val entries: List<String>,
    val evidence: KnowledgeEvidence,
    val name: String? = null,
    val what: String? = null,
    val serves: List<String> = emptyList(),
)

/** Routes of one app under one path. */
data class OverviewRouteGroup(val app: String, val path: String, val routes: List<String>, val evidence: KnowledgeEvidence)

/** An outside service and the apps that use it. */
data class OverviewExternal(val id: String, val name: String, val role: String, val icon: String?, val apps: List<String>)

/** A link between two apps or an app and an outside service, found by structure or said by the AI. */
data class OverviewLink(val from: String, val to: String, val label: String, val source: String, val evidence: KnowledgeEvidence)

/** One CI job: what it needs, where it deploys, its steps, and the workflow it calls. */
data class OverviewJob(
    val id: String,
    val name: String,
    val needs: List<String>,
    val environment: String?,
    val steps: List<OverviewTech>,
    val line: Int,
    val calls: String? = null,
    val environments: List<String> = emptyList(),
)

/** One CI workflow or deploy file: its triggers, jobs, stage and apps. */
data class OverviewWorkflow(
    val file: String,
    val name: String,
    val triggers: List<String>,
    val jobs: List<OverviewJob>,
    val stage: String,
    val apps: List<String> = emptyList(),
    val system: String,
    val id: String = file,
    val startedBy: List<String> = emptyList(),
)

/** A function of a design pattern. */
data class OverviewPatternNode(val id: String, val label: String, val role: String, val line: Int)

/** A call between two functions of a design pattern. */
data class OverviewPatternEdge(val from: String, val to: String, val weight: Int)

/** A design pattern found in the code, with examples and a drawing of one. */
data class OverviewPattern(
    val id: String,
    val title: String,
    val kind: String,
    val link: String,
    val signal: String,
    val count: Int,
    val examples: List<KnowledgeEvidence>,
    val nodes: List<OverviewPatternNode> = emptyList(),
    val edges: List<OverviewPatternEdge> = emptyList(),
)

/** A rule the code keeps, with its stance, topic and the files it applies to. */
data class OverviewRule(
    val statement: KnowledgeStatement,
    val stance: String? = null,
    val topic: String? = null,
    val scope: List<String> = emptyList(),
)

/** A step to get started (build, run, test), with its command and evidence. */
data class OverviewStep(
    val text: String,
    val command: String?,
    val evidence: KnowledgeEvidence?,
    val snippet: String? = null,
    val proof: String? = null,
)

/** A trait of the architecture. */
data class OverviewTag(val label: String, val detail: String, val evidence: KnowledgeEvidence? = null)

/** A word of the domain or an environment, with what it means. */
data class OverviewTerm(val term: String, val meaning: KnowledgeStatement)

/** What people do with the product, and who. */
data class OverviewUseCase(val statement: KnowledgeStatement, val who: String?, val title: String?)

/** The architecture's traits and the sentences that sum it up. */
data class OverviewStyle(val tags: List<OverviewTag>, val summary: List<KnowledgeStatement>)

/** Where one part of the overview stands ("ready" once read). */
data class OverviewPart(val state: String)

/** The overview of the codebase: what it is, its apps, architecture, pipeline, domain, rules and how to start. */
data class OverviewResponse(
    val name: String,
    val brand: OverviewBrand,
    val problem: List<KnowledgeStatement>,
    val audience: String?,
    val apps: List<OverviewApp>,
    val repository: String,
    val style: OverviewStyle,
    val links: List<OverviewLink>,
    val externals: List<OverviewExternal>,
    val pipeline: List<OverviewWorkflow>,
    val environments: List<OverviewTerm>,
    val delivery: List<KnowledgeStatement>,
    val domain: List<OverviewTerm>,
    val useCases: List<OverviewUseCase>,
    val entryGroups: List<OverviewEntryGroup>,
    val rules: List<OverviewRule>,
    val aiGuides: List<OverviewAiGuide>,
    val contribute: List<OverviewStep>,
    val config: List<KnowledgeStatement>,
    val parts: Map<String, OverviewPart>,
)
