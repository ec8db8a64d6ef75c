/*
 * Turns a package.json text into a DependencyPicture. It parses the text with YamlTree and builds
 * each non-empty dependency group in GROUPS order, attaching import sites from NpmImports over the
 * shared CodeUses. It reads scripts from the same root. It names the package manager by walking up
 * from the manifest's folder to the first one whose OpenFolder holds a known lockfile.
 */
package com.altatix.codemap.fileview.dependency

import com.altatix.client.fileview.DependencyGroup
import com.altatix.client.fileview.DependencyItem
import com.altatix.client.fileview.DependencyPicture
import com.altatix.client.fileview.PackageScript
import com.altatix.codemap.fileview.CodeUses
import com.altatix.codemap.fileview.RepoPaths
import com.altatix.codemap.overview.fact.OpenFolder
import com.altatix.codemap.overview.parse.YamlTree
import com.altatix.projectmodel.node.NodeLockfiles

/**
 * Reads a `package.json`, pairing each dependency to its import sites ([NpmImports]).
 */
class NpmManifest(
    private val folder: OpenFolder,
    private val uses: CodeUses,
) : ManifestFormat {

    /**
     * Suffix match, so both a bare "package.json" and any nested path qualify.
     */
    override fun reads(path: String) = path.endsWith("package.json")

    override fun read(path: String, text: String): DependencyPicture {
        val document = YamlTree.read(text)
        // Unparseable text or a non-mapping root yields an empty picture rather than an error.
        val root = document?.takeIf { it.mapping } ?: return DependencyPicture(KIND, emptyList())
        // The counter runs across all groups and is compared before it increments: with SEARCHED
        // at 200, dependencies 1 to 200 are searched and the 201st onward are not.
        var searched = 0
        // A group that is absent or has no keyed entries is dropped.
        val groups = GROUPS.mapNotNull { name ->
            root[name]?.children?.mapNotNull { dep -> dep.key?.let { it to dep } }
                ?.takeIf { it.isNotEmpty() }
                ?.let { entries ->
                    DependencyGroup(name, entries.map { (module, dep) ->
                        // Past the ceiling the row stays, just without import sites.
                        DependencyItem(
                            name = module,
                            line = dep.line,
                            detail = dep.text,
                            uses = if (searched++ < ManifestFormat.SEARCHED) NpmImports.find(module, uses) else emptyList(),
                            url = "https://www.npmjs.com/package/$module",
                        )
                    })
                }
        }
        // Line numbers point into package.json.
        val scripts = root["scripts"]?.children?.mapNotNull { it.key?.let { name -> PackageScript(name, it.line, it.text ?: "") } }.orEmpty()
        // The lockfile nearest the manifest names the package manager.
        val manager = generateSequence(RepoPaths.dirOf(path)) { dir -> if (dir.isEmpty()) null else RepoPaths.dirOf(dir) }
            .firstNotNullOfOrNull { dir ->
                NodeLockfiles.ALL.firstOrNull { (lock) -> folder.has(if (dir.isEmpty()) lock else "$dir/$lock") }?.second
            }
        // The manager stays null when no folder up to the root has a lockfile.
        return DependencyPicture(KIND, groups, scripts = scripts, manager = manager)
    }

    private companion object {
        const val KIND = "npm"

        /**
         * This order decides which groups use up the search budget first.
         */
        val GROUPS = listOf("dependencies", "devDependencies", "peerDependencies", "optionalDependencies")
    }
}
