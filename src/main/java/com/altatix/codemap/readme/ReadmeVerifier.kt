package com.altatix.codemap.readme

import com.altatix.client.Json
import com.altatix.client.readme.ReadmeClaims
import com.altatix.client.readme.ReadmeFinding
import com.altatix.codemap.overview.parse.ShellCommand
import com.altatix.codemap.overview.parse.ShellCommands

/**
 * Checks the commands a README (or a Makefile recipe, or a workflow's `run:`) claims against the
 * folder: the folders it changes into and the files it runs exist, and the package scripts and
 * make targets it calls are defined. Each claim runs from the folder's root; `cd` moves it.
 */
class ReadmeVerifier(
    private val files: () -> List<String>,
    private val readFile: (String) -> String?,
    /** The targets a Makefile defines, from its path and text; an empty set leaves its targets unchecked. */
    private val targets: (String, String) -> Set<String>,
) {
    /** The checks made and what failed them. */
    class Report(val findings: List<ReadmeFinding>, val checked: Map<String, Int>)

    fun verify(claims: ReadmeClaims): Report {
        val all = files().toHashSet()
        val dirs = all.flatMapTo(hashSetOf("")) { path -> path.split('/').dropLast(1).runningReduce { a, b -> "$a/$b" } }
        val checking = Checking(all, dirs)
        for (claim in claims.claims) {
            val script = claim.command.lines().joinToString("\n") { it.replace(PROMPT, "") }
            val lines = script.lines()
            var cwd: String? = ""
            for (command in ShellCommands.parse(script)) {
                val text = lines.getOrNull(command.line - 1)?.trim().orEmpty()
                val at = claim.line + command.line
                cwd = cwd?.let { checking.command(command, it, at, text) }
            }
        }
        val sorted = checking.findings.sortedWith(ReadmeVerifierVerifyInlinedSortedByClosure())
        // At most MAX_PER_KIND findings of one kind, in line order.
        val kept = ReadmeVerifierVerifyInlinedGroupingByClosure(sorted)
            .fold(emptyList<ReadmeFinding>()) { list, f -> if (list.size < MAX_PER_KIND) list + f else list }
            .values.flatten().sortedWith(ReadmeVerifierVerifyInlinedSortedByClosure())
        return Report(kept, checking.checked)
    }

    /** One verify call's state: what was checked, and what failed. */
    private inner class Checking(val all: Set<String>, val dirs: Set<String>) {
        val findings = mutableListOf<ReadmeFinding>()
        val checked = linkedMapOf<String, Int>()

        /** Checks one command run in [cwd]; returns the folder the next command runs in, null when unknown. */
        fun command(command: ShellCommand, cwd: String, line: Int, text: String): String? {
            val args = command.arguments
            when {
                command.name == "cd" -> {
                    val to = args.firstOrNull { !it.startsWith("-") } ?: return null
                    if (!plain(to)) return null
                    val dir = resolve(cwd, to) ?: return null
                    if (!check("cd", dir in dirs, line, text, "There is no folder $to here.", near(to, dirs, cwd))) return null
                    return dir
                }
                command.name in MANAGERS && args.firstOrNull() in RUN -> script(args.getOrNull(1), args, cwd, line, text)
                command.name == "make" -> make(args, cwd, line, text)
                '/' in command.program && plain(command.program) -> file(command.program, cwd, line, text)
                command.name in INTERPRETERS && args.none { it in INLINE } ->
                    args.firstOrNull { !it.startsWith("-") }?.takeIf { plain(it) && ('/' in it || '.' in it) }
                        ?.let { file(it, cwd, line, text) }
                command.name in DOCKER -> args.zipWithNext().filter { it.first == "-f" || it.first == "--file" }
                    .forEach { (_, f) -> if (plain(f)) file(f, cwd, line, text) }
            }
            return cwd
        }

        /** `npm run <name>` and the like: a script of the nearest package.json. */
        private fun script(name: String?, args: List<String>, cwd: String, line: Int, text: String) {
            if (name == null || !plain(name) || args.any { it in ELSEWHERE }) return
            val manifest = nearest(cwd, "package.json")
            val scripts = manifest?.let { path ->
                runCatching { Json.mapper.readTree(readFile(path).orEmpty()).get("scripts")?.propertyNames()?.toSet() }.getOrNull()
            }.orEmpty()
            val message = if (manifest == null) "There is no package.json here to run `$name` from." else "$manifest has no script `$name`."
            check("script", name in scripts, line, text, message, nearest(name, scripts)?.let { text.replace(name, it) })
        }

        /** `make <targets>`: a Makefile in the folder (or -C's), and its targets when they are known. */
        private fun make(args: List<String>, cwd: String, line: Int, text: String) {
            val options = args.zipWithNext().toMap()
            val dir = options["-C"]?.let { if (plain(it)) resolve(cwd, it) else null } ?: cwd.takeIf { "-C" !in args } ?: return
            val named = options["-f"]
            val makefile = if (named != null) {
                if (!plain(named)) return
                resolve(dir, named)
            } else {
                MAKEFILES.map { join(dir, it) }.firstOrNull { it in all } ?: join(dir, "Makefile")
            } ?: return
            if (!check("make", makefile in all, line, text, "There is no $makefile to run make with.", null)) return
            val known = targets(makefile, readFile(makefile).orEmpty())
            if (known.isEmpty()) return
            args.filterIndexed { i, a -> !a.startsWith("-") && '=' !in a && args.getOrNull(i - 1) !in setOf("-C", "-f") }
                .filter(::plain)
                .forEach { check("target", it in known, line, text, "$makefile has no target `$it`.", nearest(it, known)?.let { n -> text.replace(it, n) }) }
        }

        /** A file the command runs or reads. */
        private fun file(written: String, cwd: String, line: Int, text: String) {
            val path = resolve(cwd, written) ?: return
            check("file", path in all || path in dirs, line, text, "There is no $written here.", near(written, all, cwd))
        }

        /** Counts a check of [kind] and files a finding when it fails; returns whether it held. */
        private fun check(kind: String, held: Boolean, line: Int, text: String, message: String, replacement: String?): Boolean {
            checked.merge(kind, 1, Int::plus)
            if (!held) findings += ReadmeFinding(line, kind, text, message, replacement)
            return held
        }

        /** The nearest file called [name] in [cwd] or a folder above it. */
        private fun nearest(cwd: String, name: String): String? =
            generateSequence(cwd) { if (it.isEmpty()) null else it.substringBeforeLast('/', "") }
                .map { join(it, name) }.firstOrNull { it in all }

        /** A path beside [written] in [cwd] whose name is one or two letters off, as the replacement. */
        private fun near(written: String, paths: Set<String>, cwd: String): String? {
            val path = resolve(cwd, written.trimEnd('/')) ?: return null
            val parent = path.substringBeforeLast('/', "")
            val names = paths.filter { it.substringBeforeLast('/', "") == parent }.map { it.substringAfterLast('/') }.toSet()
            return nearest(path.substringAfterLast('/'), names)?.let { written.trimEnd('/').substringBeforeLast('/', "").let { d -> if (d.isEmpty()) it else "$d/$it" } }
        }
    }

    private companion object {
        const val MAX_PER_KIND = 25

        /** A shell prompt written before a command in a README. */
        val PROMPT = Regex("^\\s*[$>]\\s+")
        val MANAGERS = setOf("npm", "yarn", "pnpm", "bun")
        val RUN = setOf("run", "run-script")

        /** Options that run a script of another package than the nearest one. */
        val ELSEWHERE = setOf("--prefix", "-w", "--workspace", "--filter", "-F", "-C", "--dir", "--cwd")
        val MAKEFILES = listOf("GNUmakefile", "makefile", "Makefile")
        val INTERPRETERS = setOf("bash", "sh", "zsh", "source", ".", "python", "python3", "node", "ruby", "perl", "php", "deno", "tsx", "ts-node")

        /** Options after which the interpreter runs inline code or a module, not a file. */
        val INLINE = setOf("-c", "-m", "-e", "--eval")
        val DOCKER = setOf("docker", "docker-compose", "podman")

        /** A word without expansions, globs or a home folder, which can be checked as written. */
        fun plain(word: String): Boolean = word.isNotEmpty() && word.none { it in "$*?~{}<>`" }

        fun join(dir: String, name: String): String = if (dir.isEmpty()) name else "$dir/$name"

        /** [written] resolved against [cwd]; null for an absolute path or one that leaves the folder. */
        fun resolve(cwd: String, written: String): String? {
            if (written.startsWith("/")) return null
            val parts = cwd.split('/').filter { it.isNotEmpty() }.toMutableList()
            for (part in written.split('/')) when (part) {
                "", "." -> Unit
                ".." -> if (parts.isEmpty()) return null else parts.removeAt(parts.size - 1)
                else -> parts += part
            }
            return parts.joinToString("/")
        }

        /** The one name of [names] at most two edits from [word], if there is exactly one. */
        fun nearest(word: String, names: Set<String>): String? =
            names.filter { it != word && distance(it, word) <= 2 }.singleOrNull()

        fun distance(a: String, b: String): Int {
            var row = IntArray(b.length + 1) { it }
            for (i in a.indices) {
                val next = IntArray(b.length + 1).also { it[0] = i + 1 }
                for (j in b.indices) next[j + 1] = minOf(row[j + 1] + 1, next[j] + 1, row[j] + if (a[i] == b[j]) 0 else 1)
                row = next
            }
            return row[b.length]
        }
    }
}
