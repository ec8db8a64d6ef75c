package com.altatix.projectmodel.gradle

/** What one Gradle build script declares, each item with its 1-based line. */
class GradleScript(
    /** Plugins applied in `plugins {}` and by `apply plugin:` outside `subprojects`/`allprojects`. */
    val plugins: List<GradlePlugin>,
    /** Plugins applied to the child projects, in `subprojects {}` / `allprojects {}`. */
    val forChildren: List<GradlePlugin>,
    val dependencies: List<GradleDependency>,
    /** Dependencies added to the child projects. */
    val childDependencies: List<GradleDependency>,
    /** Line of a `compose.desktop { … }` block. */
    val desktop: Int?,
    /** Line that sets an application main class. */
    val mainClass: Int?,
    /** The other projects of the build its `dependencies {}` name. */
    val projects: List<GradleProject>,
) {
    /** The plugin applied as [id], directly or through a catalog alias resolved by [aliases]. */
    fun plugin(id: String, aliases: Map<String, String>): GradlePlugin? =
        plugins.firstOrNull { (if (it.alias) aliases[it.id] else it.id) == id }
}

/**
 * One dependency declaration: the [configuration] it is added to and what it names, either a
 * literal `group:artifact[:version]` [coordinate], a catalog [accessor] (`libs.x.y`), or the
 * [unread] expression text when it is neither.
 */
class GradleDependency(
    val configuration: String,
    val coordinate: String?,
    val accessor: String?,
    val unread: String?,
    val line: Int,
)

/** A project dependency: `project(":core")` gives its [path]; an accessor (`projects.core`) or a variable gives none. */
class GradleProject(val path: String?)
