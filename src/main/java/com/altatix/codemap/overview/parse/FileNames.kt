/*
 * Classifies repository paths as Dockerfiles, compose files, YAML, CI pipelines, Apple app files
 * or Next.js routes, using only path text and never file contents. Most checks take the last
 * segment through `name`, and `isPipeline` combines `isWorkflow`, `isJenkinsfile` and `isYaml`.
 */
package com.altatix.codemap.overview.parse

/** Names and locations alone: what a sweep knows before it reads anything. */
object FileNames {

    private val DOCKERFILES = setOf("Dockerfile", "Containerfile")
    private val COMPOSE = setOf("compose", "docker-compose")
    private val YAML = setOf("yml", "yaml")
    private val NEXT_ROUTES = setOf("route.ts", "route.js")
    /**
     * These entries are compared with the whole path minus its extension, so
     * `.circleci/config.yml` matches but `ci/.gitlab-ci.yml` does not.
     */
    private val CI_FILES = setOf(".gitlab-ci", ".circleci/config", "buildkite")

    /** A path's own name, whatever directory holds it. */
    fun name(path: String): String = path.substringAfterLast('/')

    /** `name` a stem, alone or followed by a variant: `Dockerfile.base`, `Makefile.am` — not `Make.build`. */
    private fun startsAs(name: String, stem: String): Boolean =
        name == stem || name.startsWith(stem) && name[stem.length].let { it == '.' || it == '-' }

    fun isDockerfile(path: String): Boolean {
        val name = name(path)
        return DOCKERFILES.any { startsAs(name, it) }
    }

    fun isCompose(path: String): Boolean {
        val name = name(path)
        // For `docker-compose.prod.yml`, the extension is `yml` and `docker-compose.prod` starts
        // as `docker-compose` followed by '.', so it counts.
        return name.substringAfterLast('.', "") in YAML && COMPOSE.any { startsAs(name.substringBeforeLast('.'), it) }
    }

    fun isYaml(path: String): Boolean = path.substringAfterLast('.', "") in YAML

    fun isWorkflow(path: String): Boolean = path.startsWith(".github/workflows/") && isYaml(path)

    fun isJenkinsfile(path: String): Boolean {
        val name = name(path)
        return name == "Jenkinsfile" || name.startsWith("Jenkinsfile.") || name.endsWith(".jenkinsfile")
    }

    fun isPipeline(path: String): Boolean =
        isWorkflow(path) ||
            isJenkinsfile(path) ||
            isYaml(path) && (path.substringBeforeLast('.') in CI_FILES || path.startsWith(".buildkite/"))

    fun isAppleApp(path: String): Boolean {
        val name = name(path)
        return name.endsWith(".xcconfig") ||
            name == "Info.plist" ||
            name == "AppDelegate.swift" ||
            ".xcodeproj/" in path
    }

    fun isNextRoute(path: String): Boolean {
        // The file's own name is dropped, so only directories take part in the folder checks.
        val folders = path.split('/').dropLast(1)
        // `&&` binds tighter than `||`: either a route file under an `app` folder, or any file
        // beneath `pages/api`.
        return name(path) in NEXT_ROUTES && "app" in folders ||
            folders.windowed(2).any { it == listOf("pages", "api") }
    }
}
