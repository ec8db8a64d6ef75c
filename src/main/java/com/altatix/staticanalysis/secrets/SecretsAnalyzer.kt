package com.altatix.staticanalysis.secrets

import com.altatix.staticanalysis.AnalysisInput
import com.altatix.staticanalysis.AnalyzerRule
import com.altatix.staticanalysis.StaticAnalyzer
import com.altatix.staticanalysis.StaticFinding
import kotlin.math.log2

/**
 * Secret rules in the manner of gitleaks: provider key formats, private key blocks, and values with
 * a high entropy assigned to names such as `api_key` or `password`. A finding's message names the
 * kind of key and shows only its first characters, never the secret itself.
 */
class SecretsAnalyzer : StaticAnalyzer {
    override val id = "secrets"
    override val name = "secret rules"

    override fun appliesTo(path: String): Boolean = true

    override fun stamp(input: AnalysisInput): String =
        "secrets:" + RULES.joinToString("|") { "${it.rule.id}=${it.regex.pattern}" }.hashCode().toUInt().toString(16)

    override fun analyze(input: AnalysisInput, note: (String) -> Unit): List<StaticFinding> = input.files.flatMap { file ->
        file.changed.sorted().flatMap { n ->
            val line = file.lines.getOrNull(n - 1) ?: return@flatMap emptyList()
            RULES.mapNotNull { secret ->
                val value = secret.regex.findAll(line).map { it.groups[1]?.value ?: it.value }.firstOrNull { secret.keeps(it) }
                    ?: return@mapNotNull null
                StaticFinding(id, secret.rule.id, secret.rule.title, file.path, n, "${secret.rule.title}: ${masked(value)}", secret.rule.severity)
            }.distinctBy { it.line }
        }
    }

    /** A [rule] matched by [regex] (group 1 is the secret when present), kept when [keeps] accepts the value. */
    internal class SecretRule(val rule: AnalyzerRule, val regex: Regex, val keeps: (String) -> Boolean = { true })

    internal companion object {
        private fun rule(id: String, title: String, regex: String, keeps: (String) -> Boolean = { true }) =
            SecretRule(AnalyzerRule(id, "secrets", title, "blocker"), Regex(regex), keeps)

        /** The first four characters and the length: enough to find the key, not enough to use it. */
        fun masked(value: String): String = value.take(4) + "…" + " (${value.length} characters)"

        /** Shannon entropy in bits per character. */
        fun entropy(value: String): Double = value.groupingBy { it }.eachCount().values
            .sumOf { val p = it.toDouble() / value.length; -p * log2(p) }

        private val PLACEHOLDER = Regex("""(?i)(example|changeme|your[_-]|xxxx|\*\*\*|<[^>]*>|\$\{|\{\{|placeholder|dummy|redacted|test)""")

        /** Ordered from the most specific format to the generic assignment rule; one finding per line. */
        val RULES: List<SecretRule> = listOf(
            rule("private-key", "Private key", """-----BEGIN[ A-Z0-9_-]{0,100}PRIVATE KEY( BLOCK)?-----"""),
            rule("aws-access-token", "AWS access key", """\b((?:A3T[A-Z0-9]|AKIA|ASIA|ABIA|ACCA)[A-Z2-7]{16})\b"""),
            rule("github-pat", "GitHub personal access token", """\b(gh[pousr]_[0-9a-zA-Z]{36})\b"""),
            rule("github-fine-grained-pat", "GitHub fine-grained token", """\b(github_pat_\w{82})\b"""),
            rule("gitlab-pat", "GitLab personal access token", """\b(glpat-[\w-]{20})\b"""),
            rule("slack-token", "Slack token", """\b(xox[baprs]-[0-9a-zA-Z-]{10,})"""),
            rule("stripe-access-token", "Stripe secret key", """\b((?:sk|rk)_(?:live|prod)_[0-9a-zA-Z]{10,99})\b"""),
            rule("gcp-api-key", "Google API key", """\b(AIza[\w-]{35})(?![\w-])"""),
            rule("openai-api-key", "OpenAI API key", """\b(sk-(?:proj-|svcacct-|admin-)?[\w-]{20,}T3BlbkFJ[\w-]{20,})"""),
            rule("anthropic-api-key", "Anthropic API key", """\b(sk-ant-(?:api|admin)\d\d-[\w-]{80,})"""),
            rule("jwt", "JSON Web Token", """\b(eyJ[\w-]{10,}\.eyJ[\w-]{10,}\.[\w-]{10,})"""),
            rule(
                "generic-api-key", "Secret assigned in code",
                """(?i)(?:api[_-]?key|secret|token|passw(?:or)?d|access[_-]?key|auth)[\w-]*["']?\s*(?::|=|:=|=>)\s*["']([^"'\s]{12,})["']""",
            ) { entropy(it) >= 3.5 && !PLACEHOLDER.containsMatchIn(it) },
        )
    }
}
