/*
 * Turns the text of a compose file into a picture of its services and named volumes, plus findings
 * for references that point nowhere. read parses the YAML and collects the service names and
 * top-level volume names first. It then hands each service node to service, which checks the build
 * context, Dockerfile, depends_on targets, volume sources and env files against those names and
 * the repository, adding to one shared findings list. path is the common check for written paths.
 * Volumes are built last so each can list the services that mount it.
 */
package com.altatix.codemap.fileview

import com.altatix.client.fileview.ComposeDependency
import com.altatix.client.fileview.ComposePicture
import com.altatix.client.fileview.ComposeService
import com.altatix.client.fileview.ComposeVolume
import com.altatix.client.fileview.FileFinding
import com.altatix.codemap.overview.parse.YamlNode
import com.altatix.codemap.overview.parse.YamlTree

class ComposeReader(private val repo: RepoPaths) : FileView<ComposePicture> {
    override fun read(path: String, text: String): ComposePicture {
        // Text that fails to parse, or whose root is not a mapping, gives an empty picture with no
        // findings.
        val root = YamlTree.read(text)?.takeIf { it.mapping }
            ?: return ComposePicture(emptyList(), emptyList(), emptyList(), false)
        val dir = RepoPaths.dirOf(path)
        val findings = mutableListOf<FileFinding>()

        // Entries without a key are dropped, so a service counts only as a keyed entry under
        // services.
        val services = (root["services"]?.children ?: emptyList()).mapNotNull { node ->
            node.key?.let { it to node }
        }
        val serviceNames = services.map { it.first }.toSet()
        val declaredVolumes = (root["volumes"]?.children ?: emptyList())
            .mapNotNull { it.key?.let { name -> name to it.line } }
            .toMap()

        val byService = services.map { (name, node) ->
            service(name, node, dir, serviceNames, declaredVolumes.keys, findings)
        }
        // usedBy compares the part of a mount before its first colon, so "data:/var/lib" counts
        // for volume "data"; a mount with no colon is compared whole.
        val volumes = declaredVolumes.map { (name, line) ->
            val usedBy = byService.filter { svc ->
                svc.volumes.any { it.substringBefore(':') == name }
            }.map { it.name }
            ComposeVolume(name, line, usedBy)
        }
        return ComposePicture(
            byService,
            volumes,
            findings.sortedWith(ComposeReaderReadInlinedSortedByClosure()),
        )
    }

    private fun service(
        name: String,
        node: YamlNode,
        dir: String,
        serviceNames: Set<String>,
        volumeNames: Set<String>,
        findings: MutableList<FileFinding>,
    ): ComposeService {
        val build = node["build"]
        // build may be a plain string, which is the context itself, or a mapping with context and
        // dockerfile keys.
        val context = build?.text ?: build?.get("context")?.text
        val dockerfile = build?.get("dockerfile")
        val buildLine = build?.line ?: node.line

        if (context != null) {
            path(dir, context, buildLine, "build", findings) { "There is no folder $it to build from." }
        }
        val named = dockerfile?.text
        // An explicit dockerfile is checked relative to the resolved context. Otherwise a literal
        // context that resolves to a folder must hold a file named Dockerfile, and an empty
        // resolved path means the repository root.
        if (dockerfile != null && named != null) {
            path(repoDir(dir, context), named, dockerfile.line, "dockerfile", findings) { "There is no Dockerfile $it." }
        } else if (context != null && !RepoPaths.variable(context)) {
            val resolved = repo.resolve(dir, context)
            if (resolved != null && repo.isFolder(resolved) &&
                !repo.isFile(if (resolved.isEmpty()) "Dockerfile" else "$resolved/Dockerfile")
            ) {
                findings.add(FileFinding(buildLine, "dockerfile", context, "$resolved has no Dockerfile."))
            }
        }

        val dependsOn = node["depends_on"]
        val dependencies = when {
            dependsOn == null -> emptyList()
            // The list form gives only names, so the condition is null; the mapping form also
            // carries each condition.
            dependsOn.list -> dependsOn.children.mapNotNull { entry -> entry.text?.let { Triple(it, null, entry.line) } }
            else -> dependsOn.children.mapNotNull { entry -> entry.key?.let { Triple(it, entry["condition"]?.text, entry.line) } }
        }
        dependencies.forEach { (target, _, line) ->
            if (target !in serviceNames) {
                findings.add(FileFinding(line, "service", target, "There is no service \"$target\" in this file."))
            }
        }

        val volumes = (node["volumes"]?.children ?: emptyList()).mapNotNull { mount ->
            val entry = mount.text ?: mount["source"]?.text?.let { source ->
                "$source:${mount["target"]?.text.orEmpty()}"
            }
            entry?.let { it to mount.line }
        }
        volumes.forEach { (entry, line) ->
            val source = entry.substringBefore(':')
            // Sources starting with a dot are host paths. Other sources count as named volumes
            // only when the entry has a colon and the source has no slash: "cache:/tmp" needs
            // "cache" declared, while "/srv:/srv" is skipped.
            if (source.startsWith(".")) {
                path(dir, source, line, "volume", findings) { "There is no $it to mount." }
            } else if (entry.contains(':') && !source.contains('/') && !RepoPaths.variable(source) && source !in volumeNames) {
                findings.add(FileFinding(line, "volume", source, "The volume \"$source\" is not declared under the file's volumes."))
            }
        }

        val envFile = node["env_file"]
        val envFiles = when {
            envFile == null -> emptyList()
            // env_file may be one string, or a list whose entries are strings or mappings with a
            // path key.
            envFile.text != null -> listOf(envFile)
            else -> envFile.children
        }.mapNotNull { entry -> (entry.text ?: entry["path"]?.text)?.let { it to entry.line } }
        envFiles.forEach { (file, line) ->
            path(dir, file, line, "env_file", findings) {
                "There is no $it: an env file each machine makes for itself, or one that moved."
            }
        }

        val environment = node["environment"]
        val inline = when {
            environment == null -> emptyList()
            // A list entry like "KEY=value" keeps only "KEY"; the mapping form gives its keys.
            environment.list -> environment.children.mapNotNull { it.text?.substringBefore('=') }
            else -> environment.children.mapNotNull { it.key }
        }

        val ports = (node["ports"]?.children ?: emptyList()).mapNotNull { port ->
            port.text ?: port["published"]?.text?.let { published ->
                "$published:${port["target"]?.text.orEmpty()}"
            } ?: port["target"]?.text
        }

        return ComposeService(
            name,
            node.line,
            node["image"]?.text,
            context,
            named,
            ports,
            dependencies.map { (target, condition, _) ->
                ComposeDependency(target, condition)
            },
            volumes.map { it.first },
            envFiles.map { it.first },
            inline,
            node["profiles"]?.strings ?: emptyList(),
            node["healthcheck"] != null,
        )
    }

    // The folder a Dockerfile is looked up in: the build context when it resolves, else the compose file's folder.
    private fun repoDir(dir: String, context: String?): String =
        context?.takeIf { !RepoPaths.variable(it) }?.let { repo.resolve(dir, it) } ?: dir

    /**
     * Variables are left unchecked because their value is unknown here, and a path that
     * repo.resolve returns null for is skipped silently. message receives the resolved path, not
     * the written one.
     */
    private fun path(
        dir: String,
        written: String,
        line: Int,
        kind: String,
        findings: MutableList<FileFinding>,
        message: (String) -> String,
    ) {
        if (RepoPaths.variable(written)) return
        val resolved = repo.resolve(dir, written) ?: return
        if (!repo.exists(resolved)) {
            findings.add(FileFinding(line, kind, written, message(resolved)))
        }
    }
}
