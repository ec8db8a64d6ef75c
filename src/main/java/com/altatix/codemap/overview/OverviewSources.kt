package com.altatix.codemap.overview

import com.altatix.client.response.OverviewApp
import com.altatix.codemap.insight.SummaryWriter
import com.altatix.codemap.overview.parse.FileNames
import com.altatix.codemap.overview.parse.PageCopy

/**
 * Chooses which of a repository's listed files are read for its overview, and how much of each is shown.
 */
class OverviewSources(
    private val files: List<String>,
    private val apps: List<OverviewApp>,
    private val read: (String) -> String,
) {
    private fun markdown(path: String): Boolean = path.endsWith(".md", true) || path.endsWith(".mdx", true)

    private fun name(path: String) = path.substringAfterLast('/').lowercase()

    /**
     * Sorts the repository's files into the parts of the overview:
     * - product: the top-level readme, landing pages and, when the readme only explains setup, product documents;
     * - docs: documents in the repo's documentation folders (the first MAX_DOCS in full, the rest as a title list);
     * - guides: the readme, contributor and agent guides, and rule files;
     * - architecture: architecture and deployment notes, and each app's own readme;
     * - operations: build, deploy and configuration files.
     */
    fun find(): Found {
        // Only a readme at the repository root counts. Any extension is accepted, and case is
        // ignored.
        val readme = files.firstOrNull { !it.contains('/') && name(it).startsWith("readme") }
        val guides =
            files
                .filter { p ->
                    val depth = p.count { it == '/' }
                    // A depth of two slashes allows files up to two folders deep. Rule words count
                    // only for markdown files.
                    depth <= 2 && (name(p) in GUIDE_NAMES || markdown(p) && RULE_WORDS.any { name(p).contains(it) })
                }.sortedWith(OverviewSourcesFindInlinedSortedByClosure())
        val ruleFiles =
            files
                .filter { it !in guides && AiGuides.kindOf(it)?.second == "rules" }
                .sortedWith(OverviewSourcesFindInlinedThenByClosure(OverviewSourcesFindInlinedCompareByClosure()))
        val architecture =
            files.filter { p -> markdown(p) && p.count { it == '/' } <= 2 && ARCHITECTURE_WORDS.any { name(p).contains(it) } } +
                apps.mapNotNull { a ->
                    files.firstOrNull { it.substringBeforeLast('/', "") == a.path && a.path.isNotEmpty() && name(it).startsWith("readme") }
                }
        val folders = docFolders()
        // Files already taken as guides or architecture are left out, so they are not shown a
        // second time as docs.
        val docs = files.filter { p -> markdown(p) && folders.any { d -> p.startsWith("$d/") } && p !in guides && p !in architecture }
        val ranked =
            docs.sortedWith(
                OverviewSourcesFindInlinedThenByClosure3(
                    OverviewSourcesFindInlinedThenByClosure2(compareByDescending<String> { score(it, DOMAIN_WORDS) }),
                ),
            )
        val readDocs = ranked.take(MAX_DOCS)
        val ops = operations()
        // Product documents are only needed when the readme says little beyond how to set the project up.
        val productDocs =
            if (readme != null && !setupOnly(text(readme))) {
                emptyList()
            } else {
                docs
                    .filter { score(it, PRODUCT_WORDS) > 0 }
                    .sortedWith(
                        OverviewSourcesFindInlinedThenByClosure5(
                            OverviewSourcesFindInlinedThenByClosure4(compareByDescending<String> { score(it, PRODUCT_WORDS) }),
                        ),
                    ).take(PRODUCT_DOCS)
            }
        return Found(
            operations = ops.first.map { config(it) },
            operationsCatalog = ops.second,
            product = listOfNotNull(readme?.let { source(it) }) + landing() + productDocs.map { source(it) },
            docs = readDocs.map { source(it) },
            catalog = ranked.drop(MAX_DOCS).map { p -> "$p$TITLED${title(p)}" },
            guides = (listOfNotNull(readme) + guides + ruleFiles.take(MAX_RULE_FILES)).distinct().map { source(it) },
            guidesCatalog = ruleFiles.drop(MAX_RULE_FILES).map { p -> "$p$TITLED${title(p)}" },
            architecture = architecture.distinct().map { source(it) },
        )
    }

    /**
     * An unreadable file reads as empty text. An unreadable readme therefore counts as setup-only,
     * and product documents are added.
     */
    private fun text(path: String): String = runCatching { read(path) }.getOrDefault("")

    /**
     * Folders that hold documentation: those named like a docs folder, and those whose files are mostly markdown
     * with at least DENSE_FILES markdown files. A folder nested in another found one is left out.
     */
    private fun docFolders(): List<String> {
        val found = HashSet<String>()
        val counts = HashMap<String, IntArray>()
        for (path in files) {
            val folders = path.split('/').dropLast(1)
            // Files under build output or hidden folders count neither toward a named folder nor
            // toward density.
            if (folders.any { it in UNREAD || it.startsWith(".") }) continue
            val named = folders.indexOfFirst { it.lowercase() in DOC_DIRS }
            if (named >= 0) found += folders.take(named + 1).joinToString("/")
            // Only the first DENSE_DEPTH folder levels are counted. A file at the repository root
            // has no folders, so the range is empty and it counts nowhere.
            for (depth in 1..minOf(folders.size, DENSE_DEPTH)) {
                // [all files, markdown files]
                val count = counts.getOrPut(folders.take(depth).joinToString("/")) { IntArray(2) }
                count[0]++
                if (markdown(path)) count[1]++
            }
        }
        // A folder is dense with at least DENSE_FILES markdown files making up at least half its
        // files. Six markdown files out of twelve qualify; six out of thirteen do not.
        counts.forEach { (folder, count) -> if (count[1] >= DENSE_FILES && count[1] * 2 >= count[0]) found += folder }
        // Only the outermost found folders are kept. "docs/api" is dropped when "docs" is found,
        // but "docs2" is not treated as nested, because of the trailing slash.
        return found.filter { folder -> found.none { it != folder && folder.startsWith("$it/") } }.sorted()
    }

    /** Whether the readme's introduction, before its second heading, is too short to say what the product is. */
    private fun setupOnly(readme: String): Boolean {
        var words = 0
        var fenced = false
        var headings = 0
        for (line in readme.lines()) {
            val trimmed = line.trim()
            if (trimmed.startsWith("```")) {
                fenced = !fenced
                continue
            }
            if (fenced || trimmed.isEmpty()) continue
            if (trimmed.startsWith("#")) {
                // The first heading, taken as the title, is skipped. The count stops at a second
                // heading, or at any heading once introduction words have been counted.
                if (++headings > 1 || words > 0) break
                continue
            }
            // Badges, images and html carry no introduction.
            if (trimmed.startsWith("[!") || trimmed.startsWith("![") || trimmed.startsWith("<")) continue
            // Only tokens containing a letter count, so numbers and symbols add nothing.
            words += trimmed.split(' ').count { word -> word.any(Char::isLetter) }
        }
        return words < INTRO_WORDS
    }

    /** Operations files, outside build output and tests: (shown, listed by path only). */
    private fun operations(): Pair<List<String>, List<String>> {
        val kept = files.filter { p -> p.split('/').none { it in UNREAD || it in TEST_DIRS } }

        fun pick(
            max: Int,
            test: (String) -> Boolean,
            order: (String) -> Int = { 0 },
        ): Pair<List<String>, List<String>> =
            kept
                .filter(test)
                .sortedWith(compareBy(order).thenBy { it.count { c -> c == '/' } }.thenBy { it })
                .let { it.take(max) to it.drop(max) }

        // 0 when the path names one of the words, so those come first.
        fun first(
            path: String,
            words: List<String>,
        ): Int = if (words.any { path.lowercase().contains(it) }) 0 else 1

        val groups =
            listOf(
                pick(10, OverviewSourcesOperationsGroupsClosure(FileNames)) { p -> first(name(p), SHIPPING_WORDS) },
                pick(6, OverviewSourcesOperationsGroupsClosure3(FileNames)),
                pick(3, OverviewSourcesOperationsGroupsClosure4(FileNames)),
                pick(6, { p ->
                    ("/$p".contains("/helm/") || "/$p".contains("/charts/")) &&
                        FileNames.isYaml(p) &&
                        FileNames.name(p).substringBeforeLast('.').let { it.startsWith("values") || it == "Chart" }
                }) { p -> first(name(p), listOf("prod")) },
                pick(4, { p -> ("/$p".contains("/k8s/") || "/$p".contains("/kubernetes/")) && FileNames.isYaml(p) }),
                pick(6, { p -> p.endsWith("main.tf") }) { p -> first(p, ENVIRONMENT_WORDS) },
                pick(6, { p -> appConfig(p) && p.contains("/main/") || name(p) in ENV_EXAMPLES }),
            )
        return groups.flatMap { it.first } to groups.flatMap { it.second }
    }

    private fun appConfig(path: String): Boolean {
        val name = name(path)
        val stem = name.substringBeforeLast('.')
        return name.substringAfterLast('.', "") in CONFIG_EXTENSIONS && (stem == "application" || stem.startsWith("application-"))
    }

    /** A configuration file, numbered; a long one keeps only its top-level and second-level keys. */
    private fun config(path: String): Source {
        val lines = text(path).lines()
        // Files of CONFIG_LINES lines or fewer are shown whole.
        if (lines.size <= CONFIG_LINES) return Source(path, lines.mapIndexed { i, l -> "${i + 1}: $l" })
        // Lines keep their numbers from the full file. Blank lines, comment lines and lines
        // indented more than four characters are dropped.
        val kept = lines.withIndex().filter { (_, l) -> l.isNotBlank() && l.length - l.trimStart().length <= 4 && !l.trimStart().startsWith("#") }
        return Source(
            path,
            kept.map { (i, l) -> "${i + 1}: $l" } +
                "(The file is ${lines.size} lines: its keys two levels deep are shown, the deeper ones left out.)",
        )
    }

    private fun score(
        path: String,
        words: List<Pair<String, Int>>,
    ): Int {
        val n = path.lowercase()
        // Outdated documents rank below the rest.
        return words.sumOf { (word, weight) -> if (n.contains(word)) weight else 0 } -
            if (n.contains("obsolete") || n.contains("old-") || n.contains("archive")) 10 else 0
    }

    /** The document's first top-level heading, or its file name. */
    private fun title(path: String): String =
        text(path).lines().firstOrNull { it.startsWith("# ") }?.removePrefix("# ")?.trim() ?: path.substringAfterLast('/')

    private fun source(path: String) = outlined(path, text(path))

    /** The copy of the landing site's pages, when one of the web apps is a landing site. */
    private fun landing(): List<Source> {
        val site =
            apps.firstOrNull { a -> a.kind == "web" && a.name.lowercase().let { name -> LANDING.any { name.contains(it) } } }
                ?: return emptyList()
        val pages =
            files.filter { p ->
                p.startsWith("${site.path}/") &&
                    (PageCopy.readable(p) || markdown(p)) &&
                    !p.contains(".test.") &&
                    !p.contains("/node_modules/")
            }
        return pages
            .map { p ->
                if (markdown(p)) {
                    source(p)
                } else {
                    Source(p, PageCopy.read(p, text(p)).map { (line, copy) -> "$line: $copy" })
                }
            }.filter { it.lines.size >= MIN_COPY_LINES }
            .sortedWith(OverviewSourcesLandingInlinedSortedByDescendingClosure())
            .take(MAX_LANDING_FILES)
    }

    data class Found(
        val product: List<Source>,
        val docs: List<Source>,
        val catalog: List<String>,
        val guides: List<Source>,
        val architecture: List<Source>,
        val operations: List<Source> = emptyList(),
        val operationsCatalog: List<String> = emptyList(),
        val guidesCatalog: List<String> = emptyList(),
    ) {
        /**
         * When one path appears in several parts, the first occurrence is kept, in the order
         * product, docs, guides, architecture, operations.
         */
        val all: List<Source> get() = (product + docs + guides + architecture + operations).distinctBy { it.path }

        fun of(part: String): List<Source> =
            when (part) {
                "guides" -> guides
                "product" -> product
                "docs" -> docs
                "operations" -> operations
                "architecture" -> architecture
                else -> emptyList()
            }

        fun catalogOf(part: String): List<String> =
            when (part) {
                "guides" -> guidesCatalog
                "docs" -> catalog
                "operations" -> operationsCatalog
                else -> emptyList()
            }

        /** Paths of the part's files that are listed but not shown. */
        fun unshown(part: String): Set<String> = catalogOf(part).mapTo(LinkedHashSet<String>()) { it.substringBefore(TITLED) }
    }

    data class Source(val path: String, val lines: List<String>)

    companion object {
        private const val MAX_DOCS = 8
        private const val MAX_RULE_FILES = 8
        private const val MAX_LANDING_FILES = 12
        private const val MIN_COPY_LINES = 2
        private const val CONFIG_LINES = 160
        private const val PRODUCT_DOCS = 3
        private const val INTRO_WORDS = 30
        private const val DENSE_FILES = 5
        private const val DENSE_DEPTH = 2
        private const val WHOLE_LINES = 1500

        const val TITLED = " — "

        private val GUIDE_NAMES = setOf("agents.md", "claude.md", "contributing.md", "development.md", "setup.md", "makefile", "justfile", "pull_request_template.md")
        private val RULE_WORDS = listOf("rules", "conventions", "guidelines", "style-guide", "styleguide", "coding")
        private val ARCHITECTURE_WORDS = listOf("architecture", "deployment", "deploy.md", "infrastructure", "app-modules", "modules.md", "overview")
        private val DOC_DIRS = setOf("docs", "doc", "documentation", "design", "wiki")
        private val UNREAD = setOf("node_modules", "build", "dist", "out", "target", "vendor", "Pods", "coverage")
        private val TEST_DIRS = setOf("test-fixtures", "test-data", "fixtures", "test", "tests", "integrationTest")
        private val SHIPPING_WORDS = listOf("deploy", "release", "ci", "test")
        private val ENVIRONMENT_WORDS = listOf("live", "env", "prod", "dev", "stag")
        private val ENV_EXAMPLES = setOf(".env.example", ".env.sample", ".env.template")
        private val CONFIG_EXTENSIONS = setOf("yml", "yaml", "conf", "properties")
        private val LANDING = listOf("landing", "marketing", "website", "www", "homepage", "site")

        // Words in a document's path, weighted by how much they say about the domain.
        private val DOMAIN_WORDS = listOf("context-map" to 9, "context map" to 9, "glossary" to 9, "domain" to 8, "ubiquitous" to 8, "product" to 6, "overview" to 6, "concept" to 5, "workflow" to 5, "flow" to 3, "use-case" to 6, "usecase" to 6, "feature" to 4, "persona" to 5, "user" to 2, "prd" to 5, "spec" to 2, "readme" to 3, "model" to 2, "lifecycle" to 4, "journey" to 5)

        // Words in a document's path, weighted by how much they say about the product.
        private val PRODUCT_WORDS = listOf("product" to 9, "vision" to 8, "prd" to 8, "overview" to 7, "introduction" to 7, "what-is" to 7, "about" to 5, "persona" to 5, "use-case" to 5, "usecase" to 5, "feature" to 4, "journey" to 4, "readme" to 3, "pitch" to 3)

        /** A markdown file, outlined and numbered by its lines in the whole text. */
        fun outlined(
            path: String,
            text: String,
        ): Source = Source(path, numbered(SummaryWriter.readmeText(text), text))

        /** The whole of a document, or its outline when it is too long to show whole. */
        fun whole(
            path: String,
            text: String,
        ): Source {
            val lines = text.lines()
            // A document of WHOLE_LINES lines or fewer is shown whole. A longer one is shown as
            // its outline.
            if (lines.size <= WHOLE_LINES) {
                return Source(path, lines.mapIndexed { i, line -> "${i + 1}: $line" })
            }
            return Source(
                path,
                outlined(path, text).lines + "(The file is ${lines.size} lines, too long to show whole: ask for one section of it by its heading.)",
            )
        }

        /** The section under one heading, up to the next heading of the same or a higher level. */
        fun section(
            path: String,
            text: String,
            heading: String,
        ): Source? {
            // A heading is one to six '#' characters followed by a space. "#tag" and "####### x"
            // are not headings.
            fun level(line: String): Int? = line.takeWhile { it == '#' }.length.takeIf { it in 1..6 && line.getOrNull(it) == ' ' }

            val lines = text.lines()
            // The heading may be given with or without its '#' markers, and matching ignores case.
            val wanted = heading.trim().trimStart('#').trim().lowercase()
            val (start, depth) =
                lines.withIndex().firstNotNullOfOrNull { (at, line) ->
                    level(line)?.takeIf { line.trimStart('#').trim().lowercase() == wanted }?.let { at to it }
                } ?: return null
            // The section runs up to the next heading with the same or fewer '#' markers, or to
            // the end of the text. Deeper subheadings stay inside.
            val end = (start + 1 until lines.size).firstOrNull { i -> level(lines[i])?.let { it <= depth } == true } ?: lines.size
            return Source(path, (start until end).map { i -> "${i + 1}: ${lines[i]}" })
        }

        /** Numbers each shown line by where it is found in the whole text, searching forward; unfound lines are indented. */
        fun numbered(
            shown: String,
            whole: String,
        ): List<String> {
            val lines = whole.lines()
            var from = 0
            return shown.lines().map { line ->
                val at = (from until lines.size).firstOrNull { lines[it] == line }
                if (at != null) {
                    from = at + 1
                    "${at + 1}: $line"
                } else {
                    "   $line"
                }
            }
        }
    }
}
