package com.altatix.codemap.inspect.references

/**
 * Resolves a raw import / specifier to the external library that provides it, staying inside the
 * language-to-dependency-ecosystem family (TS/JS to npm, Python to PyPI, JVM to Maven, Go to Go
 * modules, Rust to Cargo). Unmatched imports return null.
 */
internal class LibraryMatcher(dependencies: List<Dependency>) {

    private val byEcosystem: Map<String, List<Dependency>> = dependencies.groupBy { it.ecosystem }

    /**
     * Go takes the longest module path that equals the import or prefixes it at a '/'. Rust
     * compares crate names with hyphens turned to underscores.
     */
    fun match(language: String?, import: String): Dependency? = when (language) {
        "javascript", "typescript", "tsx", "vue", "svelte" -> npm(import)
        "java", "kotlin", "scala", "groovy" -> jvm(import)
        "python" -> python(import)
        "go" -> byEcosystem["go"].orEmpty()
            .filter { import == it.name || import.startsWith("${it.name}/") }
            .maxByOrNull { it.name.length }
        "rust" -> byEcosystem["cargo"].orEmpty()
            .firstOrNull { it.name.replace('-', '_') == import }
        else -> null
    }

    private fun npm(importName: String): Dependency? {
        if (importName.startsWith("node:")) return null
        val parts = importName.split('/')
        // Scoped packages keep scope and name, so "@scope/pkg/sub" becomes "@scope/pkg". A bare
        // "@scope" stays whole.
        val name = if (importName.startsWith("@") && parts.size > 1) "${parts[0]}/${parts[1]}" else parts[0]
        return byEcosystem["npm"].orEmpty().firstOrNull { it.name == name }
    }

    private fun python(importName: String): Dependency? {
        val root = importName.substringBefore('.')
        // Keys may span several segments, so match them as module prefixes.
        val dist = RENAMED.entries
            .firstOrNull { importName == it.key || importName.startsWith("${it.key}.") }?.value ?: root
        // Both sides are lowercased with '-' and '.' read as '_', so "PyYAML" matches "pyyaml".
        val norm = dist.lowercase().replace('-', '_').replace('.', '_')
        return byEcosystem["pypi"].orEmpty().firstOrNull { it.name.lowercase().replace('-', '_').replace('.', '_') == norm }
    }

    private fun jvm(importName: String): Dependency? {
        val importSegments = importName.split('.').map { it.lowercase() }.toSet()
        // When scores tie, the longer coordinate name wins.
        return byEcosystem["maven"].orEmpty()
            .map { dep ->
                val group = dep.name.substringBefore(':')
                val artifact = dep.name.substringAfter(':')
                var score = 0
                // A group match alone reaches the threshold of 2. Otherwise two distinct artifact
                // words must each equal a whole import segment. For example,
                // "com.squareup.okhttp3.OkHttpClient" against "com.squareup.okhttp3:okhttp" scores
                // 2, all from the group, because "okhttp" is not a whole segment.
                if (importName == group || importName.startsWith("$group.")) score += 2
                val segs = artifact.split('-', '.').map { it.lowercase() }
                    .filter { it.length >= 3 && it !in GENERIC }.distinct()
                score += segs.count { it in importSegments }
                dep to score
            }
            .filter { it.second >= 2 }
            .maxWithOrNull(compareBy<Pair<Dependency, Int>> { it.second }.thenBy { it.first.name.length })
            ?.first
    }

    companion object {
        // Generic words that carry no signal when matching an artifact against an import.
        private val GENERIC = setOf(
            "core", "jvm", "api", "common", "android", "ktx", "runtime", "impl",
            "bom", "all", "lib", "library", "java", "kotlin",
        )

        // Import name differs from the PyPI distribution name.
        private val RENAMED = mapOf(
            "cv2" to "opencv-python",
            "PIL" to "pillow",
            "sklearn" to "scikit-learn",
            "bs4" to "beautifulsoup4",
            "yaml" to "pyyaml",
            "dateutil" to "python-dateutil",
            "dotenv" to "python-dotenv",
            "jwt" to "pyjwt",
            "google.protobuf" to "protobuf",
        )
    }
}
