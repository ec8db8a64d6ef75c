package com.altatix.codemap.inspect.references

/** A declared dependency, read from a manifest, with the registry page it resolves to. */
data class Dependency(
    val ecosystem: String,
    val name: String,
    val version: String?,
    val file: String,
    val scope: String = "",
    val line: Int? = null,
) {
    /** Where the dependency is published. */
    val registry: String
        get() =
            when (ecosystem) {
                "npm" -> "https://www.npmjs.com/package/$name"
                "maven" -> "https://central.sonatype.com/artifact/${name.substringBefore(':')}/${name.substringAfter(':')}"
                "pypi" -> "https://pypi.org/project/$name/"
                "go" -> "https://pkg.go.dev/$name"
                "nuget" -> "https://www.nuget.org/packages/$name"
                "composer" -> "https://packagist.org/packages/$name"
                "gem" -> "https://rubygems.org/gems/$name"
                "pub" -> "https://pub.dev/packages/$name"
                // A package given by URL links to its repository.
                "swift" ->
                    if (name.startsWith("https://")) {
                        name.removeSuffix(".git")
                    } else {
                        "https://swiftpackageindex.com/search?query=$name"
                    }
                else -> "https://crates.io/crates/$name"
            }

    /** How the registry names itself, for a link that says where it leads. */
    val registryName: String
        get() =
            when (ecosystem) {
                "npm" -> "npm"
                "maven" -> "Maven"
                "pypi" -> "PyPI"
                "go" -> "Go"
                "nuget" -> "NuGet"
                "composer" -> "Packagist"
                "gem" -> "RubyGems"
                "pub" -> "pub.dev"
                "swift" -> "SwiftPM"
                else -> "crates.io"
            }

    /** The name a reader knows the package by. Maven co-ordinates `group:artifact` are shown without the group. */
    val label: String
        get() =
            when (ecosystem) {
                "maven" -> name.substringAfter(':')
                // A SwiftPM package given by URL is shown by its repository name.
                "swift" -> name.removeSuffix(".git").substringAfterLast('/')
                else -> name
            }

    /** Ecosystem and name, joined. */
    val key: String get() = "$ecosystem:$name"
}
