package com.altatix.linter

import com.altatix.staticanalysis.AnalysisInput
import com.altatix.staticanalysis.StaticAnalyzer
import com.altatix.staticanalysis.StaticFinding
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.PathMatcher
import java.util.concurrent.atomic.AtomicReference
import kotlin.io.path.extension
import kotlin.io.path.isRegularFile
import kotlin.io.path.name
import kotlin.io.path.readText
import tools.jackson.dataformat.yaml.YAMLMapper

/**
 * The repository's own rules, kept in the `.yaml` files of `<root>/.wtfcode/lint`:
 *
 * ```yaml
 * rules:
 *   - id: no-println
 *     title: Prints instead of logging
 *     pattern: '\bprintln\('       # a regular expression, matched line by line
 *     files: ["**.kt"]             # optional globs over the repository path; all files when absent
 *     severity: concern            # optional
 * ```
 *
 * The rules are read again whenever [stamp] is asked, so [appliesTo] answers for the rules in force.
 */
class LinterAnalyzer : StaticAnalyzer {
    override val id = "linter"
    override val name = "this repository's rules"

    /** The rules last read, with the root they were read from. */
    private val loaded = AtomicReference<Pair<Path, Rules>?>(null)

    override fun appliesTo(path: String): Boolean = loaded.get()?.second?.rules.orEmpty().any { it.reads(path) }

    override fun stamp(input: AnalysisInput): String = "linter:" + load(input.root).stamp

    override fun analyze(input: AnalysisInput, note: (String) -> Unit): List<StaticFinding> {
        val rules = loaded.get()?.takeIf { it.first == input.root }?.second ?: load(input.root)
        rules.problems.forEach(note)
        return input.files.flatMap { file ->
            rules.rules.filter { it.reads(file.path) }.flatMap { rule ->
                file.changed.sorted().filter { n -> file.lines.getOrNull(n - 1)?.let(rule.pattern::containsMatchIn) == true }
                    .map { n -> StaticFinding(id, rule.id, rule.title, file.path, n, rule.title, rule.severity) }
            }
        }
    }

    /** Reads every rule file under [root]; a rule that can't be read becomes a problem, not a failure. */
    private fun load(root: Path): Rules {
        val dir = root.resolve(DIR)
        val files = if (Files.isDirectory(dir)) {
            Files.list(dir).use { list -> list.filter { it.isRegularFile() && it.extension in setOf("yaml", "yml") }.sorted().toList() }
        } else emptyList()
        val rules = ArrayList<Rule>()
        val problems = ArrayList<String>()
        val texts = files.map { it.name to it.readText() }
        texts.forEach { (file, text) ->
            runCatching { YAML.readTree(text)["rules"]?.values().orEmpty() }
                .onFailure { problems += "$DIR/$file does not read as YAML: ${it.message}" }
                .getOrDefault(emptyList())
                .forEach { node ->
                    val ruleId = node["id"]?.asString()
                    runCatching {
                        Rule(
                            id = ruleId ?: error("a rule has no id"),
                            title = node["title"]?.asString() ?: ruleId,
                            pattern = Regex(node["pattern"]?.asString() ?: error("rule $ruleId has no pattern")),
                            files = node["files"]?.values()?.map { FileSystems.getDefault().getPathMatcher("glob:${it.asString()}") }.orEmpty(),
                            severity = node["severity"]?.asString() ?: "concern",
                        )
                    }.onSuccess { rules += it }.onFailure { problems += "$DIR/$file: ${it.message}" }
                }
        }
        val read = Rules(rules, problems, texts.joinToString("\n") { "${it.first}\n${it.second}" }.hashCode().toUInt().toString(16))
        loaded.set(root to read)
        return read
    }

    /** The rules of one repository, the [problems] met reading them, and a [stamp] of their files. */
    private class Rules(val rules: List<Rule>, val problems: List<String>, val stamp: String)

    /** One rule: lines matching [pattern], in files matching one of [files] (all files when empty). */
    private class Rule(val id: String, val title: String, val pattern: Regex, val files: List<PathMatcher>, val severity: String) {
        fun reads(path: String): Boolean = files.isEmpty() || files.any { it.matches(Path.of(path)) }
    }

    private companion object {
        const val DIR = ".wtfcode/lint"
        val YAML: YAMLMapper = YAMLMapper.builder().build()
    }
}
