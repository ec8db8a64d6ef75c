package com.altatix.client.fileview

/** A file's path and text, as the page sends it to be read. */
data class FileText(val path: String, val text: String)

/** Something worth a look on one line of a file. */
data class FileFinding(val line: Int, val kind: String, val text: String, val message: String)

/** A line of code that uses a name. */
data class CodeUse(val file: String, val line: Int, val text: String)

/** A service that a compose service waits for, and on what condition. */
data class ComposeDependency(val service: String, val condition: String?)

/** One service of a compose file. */
data class ComposeService(
    val name: String,
    val line: Int,
    val image: String?,
    val build: String?,
    val dockerfile: String?,
    val ports: List<String>,
    val dependsOn: List<ComposeDependency>,
    val volumes: List<String>,
    val envFiles: List<String>,
    val environment: List<String>,
    val profiles: List<String>,
    val healthcheck: Boolean,
)

/** A named volume of a compose file and the services that mount it. */
data class ComposeVolume(val name: String, val line: Int, val usedBy: List<String>)

/** A compose file read: its services, volumes and findings. */
data class ComposePicture(
    val services: List<ComposeService>,
    val volumes: List<ComposeVolume>,
    val findings: List<FileFinding>,
    val parsed: Boolean = true,
)

/** A setting a config file defines or the code reads, where, and who reads it. */
data class ConfigKey(
    val name: String,
    val line: Int,
    val note: String? = null,
    val definedIn: List<String> = emptyList(),
    val readers: List<CodeUse> = emptyList(),
)

/** A config file read: its family, the files of it, the keys it sets and the ones the code reads. */
data class ConfigPicture(val kind: String, val files: List<String>, val keys: List<ConfigKey>, val reads: List<ConfigKey> = emptyList())

/** One dependency of a manifest and where the code uses it. */
data class DependencyItem(
    val name: String,
    val line: Int,
    val version: String? = null,
    val uses: List<CodeUse> = emptyList(),
    val counted: Boolean = true,
    val registry: String? = null,
    val detail: String? = null,
    val url: String? = null,
)

/** Dependencies of one kind (main, dev, build…). */
data class DependencyGroup(val label: String, val items: List<DependencyItem>)

/** A script of a package manifest. */
data class PackageScript(val name: String, val line: Int, val command: String)

/** A dependency manifest read: its groups, scripts and package manager. */
data class DependencyPicture(
    val manifest: String,
    val groups: List<DependencyGroup>,
    val readable: Boolean = true,
    val scripts: List<PackageScript> = emptyList(),
    val manager: String? = null,
)

/** One instruction of a Dockerfile stage. */
data class DockerInstruction(val kind: String, val line: Int, val text: String)

/** One build stage of a Dockerfile: its base, instructions, ports, command and the stages it copies from. */
data class DockerStage(
    val index: Int,
    val line: Int,
    val base: String,
    val name: String?,
    val over: Int?,
    val instructions: List<DockerInstruction> = emptyList(),
    val exposes: List<String> = emptyList(),
    val command: String? = null,
    val copiesFrom: List<Int> = emptyList(),
)

/** A Dockerfile read: its stages and findings. */
data class DockerfilePicture(val stages: List<DockerStage>, val findings: List<FileFinding>, val parsed: Boolean = true)

/** One rule of a .gitignore and what it ignores. */
data class GitignoreRule(
    val line: Int,
    val pattern: String,
    val negation: Boolean,
    val files: Int,
    val folders: Int,
    val examples: List<String>,
)

/** A .gitignore read: its rules, the tracked files it would ignore and the ones it lets back in. */
data class GitignorePicture(
    val rules: List<GitignoreRule>,
    val trackedIgnored: List<String>,
    val unignored: List<String>,
    val partial: Boolean = false,
)

/** One recipe line of a make rule. */
data class MakeCommand(val line: Int, val text: String)

/** One make rule: its target, prerequisites and recipe. */
data class MakeRule(
    val name: String,
    val line: Int,
    val prerequisites: List<String>,
    val recipe: List<MakeCommand>,
    val note: String?,
    val phony: Boolean,
)

/** A make variable. */
data class MakeVariable(val name: String, val line: Int, val value: String)

/** A Makefile read: its rules, variables, findings and main target. */
data class MakefilePicture(
    val rules: List<MakeRule>,
    val variables: List<MakeVariable>,
    val findings: List<FileFinding>,
    val readmeClaims: Boolean = true,
    val mainTarget: String? = null,
)

/** A location block of an nginx server and where it sends requests. */
data class NginxLocation(val line: Int, val match: String, val kind: String, val target: String? = null)

/** An nginx server block. */
data class NginxServer(val line: Int, val listen: List<String>, val names: List<String>, val ssl: Boolean, val locations: List<NginxLocation>)

/** An nginx upstream and its servers. */
data class NginxUpstream(val name: String, val line: Int, val servers: List<String>)

/** An nginx config read: its servers, upstreams and findings. */
data class NginxPicture(
    val servers: List<NginxServer>,
    val upstreams: List<NginxUpstream>,
    val findings: List<FileFinding>,
    val parsed: Boolean = true,
)
