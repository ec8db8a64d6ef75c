package com.altatix.codemap.inspect

/**
 * Which directories carry their own build file. Only direct children of the folder count.
 * A build.gradle(.kts) is preferred over a settings.gradle(.kts) beside it.
 */
object FolderProjects {

    /**
     * Order matters: the first entry with a matching file decides the kind, so a folder holding
     * both pom.xml and package.json is Maven.
     */
    private val MARKERS: List<Pair<Regex, Pair<String, String>>> = listOf(
        Regex("^(build|settings)\\.gradle(\\.kts)?$") to ("gradle" to "Gradle"),
        Regex("^pom\\.xml$") to ("maven" to "Maven"),
        Regex("^Cargo\\.toml$") to ("rust" to "Rust crate"),
        Regex("^go\\.mod$") to ("go" to "Go module"),
        Regex("^(pyproject\\.toml|setup\\.py|setup\\.cfg|requirements\\.txt|Pipfile)$") to
            ("python" to "Python"),
        Regex("^(Package\\.swift|project\\.yml|Project\\.swift)$") to
            ("swift" to "Swift"),
        Regex("^package\\.json$") to ("node" to "Node"),
        Regex("\\.tf$") to ("terraform" to "Terraform"),
        Regex("^(Dockerfile|Containerfile)([.-].*)?$|^(docker-)?compose\\.ya?ml$") to
            ("docker" to "Docker"),
    )

    /** The folder's project, if one of its direct children is a build file the scan knows. */
    fun of(folder: String, files: Collection<String>): ProjectKind? {
        // An empty folder is the root, whose direct files are the paths with no slash.
        val prefix = if (folder.isEmpty()) "" else "$folder/"
        val names = files.asSequence()
            .filter { it.startsWith(prefix) && !it.substring(prefix.length).contains('/') }
            .map { it.substring(prefix.length) }
            .toList()
        for ((pattern, kind) in MARKERS) {
            val matches = names.filter { pattern.containsMatchIn(it) }
            // A non-settings file is picked over settings.gradle(.kts) when a folder has both.
            val file = matches.minByOrNull { if (it.startsWith("settings")) 1 else 0 } ?: continue
            // buildFile keeps the full path, so folder app gives app/pom.xml.
            return ProjectKind(id = kind.first, label = kind.second, buildFile = prefix + file)
        }
        return null
    }
}
