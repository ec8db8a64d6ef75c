package com.altatix.codemap.overview.pipeline

import com.altatix.client.response.OverviewJob
import com.altatix.client.response.OverviewWorkflow
import com.altatix.codemap.overview.parse.EnvironmentNames
import com.altatix.codemap.overview.parse.FileNames
import com.altatix.codemap.overview.parse.StepTag
import com.altatix.codemap.overview.parse.YamlNode
import com.altatix.codemap.overview.parse.YamlTree
import tools.jackson.dataformat.toml.TomlMapper

/**
 * The deployment files the source set declares outside of the CI scripts — Argo CD Applications,
 * helm charts, Vercel and Fly.io configs. They are read into the same [OverviewWorkflow] shape a CI
 * script produces, so a deploy is one more move on the canvas.
 *
 * Each reader only recognises a named, structured format, and each read's [CiRead.system] names
 * the tool.
 */
class DeployFiles(private val files: PipelineFiles) {

  companion object {
    /** The systems this reader attributes its reads to — how callers recognise one of its reads. */
    val SYSTEMS = setOf("argocd", "helm", "vercel", "fly")

    /** The hosting platforms among [SYSTEMS]. */
    val PLATFORMS = setOf("vercel", "fly")

    /** The group every Argo CD manifest is written under; its presence selects the Argo reader. */
    private const val ARGO_GROUP = "argoproj.io/"
    private val ARGO_KINDS = setOf("Application", "ApplicationSet")

    /** The filenames a helm chart uses; fixed by helm, not a team's choice. */
    private val CHART_FILES = listOf("Chart.yaml", "Chart.yml")
    /**
     * Shared by charts and by Argo applications that render a chart.
     */
    private val HELM = StepTag("helm", "deploys with Helm", "helm", true)

    /**
     * Built once and reused for every fly config.
     */
    private val TOML = TomlMapper.builder().build()

    /** How many levels of a values file to walk when pulling image repositories out of it. */
    private const val VALUES_DEPTH = 3

    /** Directories whose files are vendored, generated or sample material — not this repo's deploy. */
    private val SKIPPED =
      setOf(
        "node_modules",
        "vendor",
        ".terraform",
        "testdata",
        "test-data",
        "fixtures",
        "test-fixtures",
        "examples",
        "samples",
        ".git",
        "build",
        "dist",
        "target",
      )
  }

  /**
   * The files read as this repo's own — vendored charts and sample manifests are not what the team
   * deploys.
   */
  private val own = files.files.filter { path -> path.split('/').none { it in SKIPPED } }

  /**
   * Reads come back grouped by system in this order.
   */
  fun read(): List<CiRead> = argo() + charts() + vercel() + fly()

  /**
   * The read for one deploy file: a single job made of [steps], built the way a workflow job is
   * built and [shown].
   */
  private fun one(
    system: String,
    file: String,
    name: String,
    triggers: List<String>,
    job: String,
    line: Int,
    steps: JobSteps,
    environments: List<String>,
    id: String = file,
  ): CiRead {
    // One distinct environment goes into `environment` and several into `environments`. None
    // leaves both empty.
    val all = environments.distinct()
    val jobs =
      listOf(
        OverviewJob(
          id = job,
          name = job,
          needs = emptyList(),
          environment = all.singleOrNull(),
          steps = steps.shown(file, line),
          line = line,
          environments = if (all.size > 1) all else emptyList(),
        )
      )
    return CiRead(
      workflow =
        OverviewWorkflow(
          file = file,
          name = name,
          triggers = triggers,
          jobs = jobs,
          stage = "deploy",
          apps = files.appsOf(steps.paths, steps.images),
          system = system,
          id = id,
        ),
      steps = mapOf(job to steps),
    )
  }

  /** Argo CD Applications — the resources that sync a repo's manifests into a cluster. */
  private fun argo(): List<CiRead> =
    own
      .filter { FileNames.isYaml(it) && ARGO_GROUP in files.text(it) }
      .flatMap { file ->
        val documents = YamlTree.all(files.text(file))
          .filter { doc ->
            doc["apiVersion"]?.value?.startsWith(ARGO_GROUP) == true && doc["kind"]?.value in ARGO_KINDS
          }
        // Documents without metadata.name or a spec produce no read.
        documents
          .mapNotNull { doc ->
            val name = doc.at("metadata", "name")?.text ?: return@mapNotNull null
            // An ApplicationSet nests the application spec under spec.template.spec, while a plain
            // Application has it directly under spec.
            val spec = doc.at("spec", "template", "spec") ?: doc["spec"] ?: return@mapNotNull null

            // For a multi-source application only the first source is read.
            val source = spec["source"] ?: spec["sources"]?.children?.firstOrNull()
            // A path containing '{' is a generator template rather than a concrete directory, so
            // it is dropped.
            val path = source?.get("path")?.text?.takeUnless { '{' in it }

            // Which systems run is a consequence of what the application syncs: Argo always runs,
            // and it renders a chart as the deployment whenever that is how the source is written.
            val steps = JobSteps()
            steps.add(StepTag("argocd", "syncs Argo CD", "argo", true))
            if (source?.get("chart") != null || source?.get("helm") != null) steps.add(HELM)
            if (path != null) {
              steps.paths += path
              // Trimming the slash makes "deploy/" and "deploy" resolve to the same
              // "deploy/Chart.yaml".
              if (CHART_FILES.any { path.trimEnd('/') + "/$it" in files.known })
                steps.charts += path.trimEnd('/')
            }

            // An ApplicationSet stamps one application out per generated value, so its elements are
            // its environments.
            val elements = doc.at("spec", "generators")?.children
              ?.flatMap { it.at("list", "elements")?.children.orEmpty() }.orEmpty()
            // Where they are not written out, a named namespace, environment or path is the
            // explicit declaration the team gave.
            val places = elements.flatMap { e -> e.children.mapNotNull { it.value } }
              .mapNotNull(EnvironmentNames::of).distinct()
              .ifEmpty {
                // Namespace, then name, then path are tried in that order. The first that names
                // exactly one environment wins, and none gives an empty list.
                listOfNotNull(
                    spec.at("destination", "namespace")?.text,
                    name,
                    path,
                  )
                  .firstNotNullOfOrNull { EnvironmentNames.named(it).singleOrNull() }?.let { listOf(it) }.orEmpty()
              }

            // Automated sync deploys what Git holds when it changes; manual waits to be told.
            val triggers = listOf(if (spec.at("syncPolicy", "automated") != null) "on a change in Git" else "manual")
            // Several Argo documents in one file would share the file as id, so each gets
            // "apps.yaml#web" instead.
            one(
              "argocd",
              file,
              name,
              triggers,
              "sync",
              doc.line,
              steps,
              places,
              if (documents.size > 1) "$file#$name" else file,
            )
          }
      }

  /** Helm charts — the package a release is rendered from, and the images its values name. */
  private fun charts(): List<CiRead> {
    val all = own.filter { FileNames.name(it) in CHART_FILES }
    // A chart that lives inside another chart is that chart's subchart, not a release of its own.
    val dirs = all.map { it.substringBeforeLast('/', "") }.toSet()
    return all
      .filter { file ->
        val dir = file.substringBeforeLast('/', "")
        // A chart is kept only when no other chart directory is its ancestor. A root chart's
        // directory is "", which is an ancestor of every other, so "Chart.yaml" plus
        // "charts/db/Chart.yaml" yields only the root chart.
        dirs.none { it != dir && (it.isEmpty() || dir.startsWith("$it/")) }
      }
      .map { file ->
        val dir = file.substringBeforeLast('/', "")
        val chart = files.yaml(file)
        val beside =
          files.files.filter {
            // Values files are matched by exact directory, so ones in subdirectories of the chart
            // are not read. The "values" prefix matches "values.yaml" and "values-prod.yaml"
            // alike.
            it.substringBeforeLast('/', "") == dir && FileNames.isYaml(it) && FileNames.name(it).startsWith("values")
          }

        // A chart is rendered into a release, so the move is helm deploying it. `dir` is where
        // those values sit — the root, or the chart's own subdirectory.
        val steps = JobSteps()
        steps.add(HELM)
        if (dir.isNotEmpty()) steps.paths += dir

        // The images any values file beside the chart names are what run.
        for (values in beside) files.yaml(values)?.let { steps.images += repositories(it, 0) }

        // A values file names what it overrides — `values.staging.yaml` is the staging
        // environment's.
        val places = beside.mapNotNull {
          // "values.staging.yaml" loses its extension and prefix to give ".staging". Only a name
          // that resolves to exactly one environment counts.
          EnvironmentNames.named(FileNames.name(it).substringBeforeLast('.').removePrefix("values")).singleOrNull()
        }
        one(
          "helm",
          file,
          chart?.get("name")?.text ?: dir.substringAfterLast('/').ifEmpty { "chart" },
          emptyList(),
          "release",
          chart?.get("name")?.line ?: 1,
          steps,
          places,
        )
      }
  }

  /** The container images named anywhere in a values file, at any of its nesting levels. */
  private fun repositories(node: YamlNode, depth: Int): List<String> =
    if (depth > VALUES_DEPTH) emptyList()
    else node.children.flatMap { child ->
      // Only an image's own repository names the image — a `repository` under sysctls or secrets
      // is not one, and reading it as one invents a container that does not exist.
      if (child.key == "image") listOfNotNull(child["repository"]?.text ?: child.text)
      else repositories(child, depth + 1)
    }

  /** Vercel — the `vercel.json` that points the platform at a project. */
  private fun vercel(): List<CiRead> =
    own
      .filter { FileNames.name(it) == "vercel.json" }
      .map { file ->
        val dir = file.substringBeforeLast('/', "")
        val steps = JobSteps()
        steps.add(StepTag("vercel", "deploys to Vercel", "vercel", true))
        if (dir.isNotEmpty()) steps.paths += dir
        one(
          "vercel",
          file,
          if (dir.isEmpty()) "Vercel" else "Vercel · ${dir.substringAfterLast('/')}",
          emptyList(),
          "deploy",
          1,
          steps,
          emptyList(),
        )
      }

  /** Fly.io — the `fly.toml` that names an app, builds it, and runs its release command. */
  private fun fly(): List<CiRead> =
    own
      .filter { path ->
        FileNames.name(path).let { it == "fly.toml" || (it.startsWith("fly.") && it.endsWith(".toml")) }
      }
      .mapNotNull { file ->
        val doc = runCatching { TOML.readTree(files.text(file)) }.getOrNull() ?: return@mapNotNull null
        val dir = file.substringBeforeLast('/', "")
        val app = doc["app"]?.takeIf { it.isString }?.asString()
        val steps = JobSteps()
        steps.add(StepTag("fly", "deploys to Fly", "flydotio", true))
        if (dir.isNotEmpty()) steps.paths += dir
        doc["build"]?.get("dockerfile")?.takeIf { it.isString }?.asString()?.let {
          // The dockerfile is relative to the config, so "web/fly.toml" naming "Dockerfile" adds
          // "web/Dockerfile".
          steps.paths += if (dir.isEmpty()) it else "$dir/$it"
        }
        // A built image is named by what the build pushes; otherwise Fly builds one under its app's
        // name, and whatever makes the release feeds that build.
        doc["build"]?.get("image")?.takeIf { it.isString }?.asString()?.let { steps.images += it }
        // The app name is added even when build.image is also set, so both can appear.
        if (app != null) steps.images += app
        doc["deploy"]?.get("release_command")?.takeIf { it.isString }?.asString()?.let {
          // A root config passes null rather than "" as the working directory.
          files.scripts.run(it, dir.ifEmpty { null }, steps)
        }
        // A config names the app or environment it deploys — `fly.production.toml` is production's
        // config — but a generic one like `fly.toml` declares a default, not an environment.
        val places =
          listOfNotNull(FileNames.name(file).removePrefix("fly").removeSuffix("toml"), app)
            .firstNotNullOfOrNull { EnvironmentNames.named(it).singleOrNull() }
        // The config name and the app name are tried in that order, and only the first that names
        // exactly one environment is kept. "fly.production.toml" is tried as ".production.".
        one(
          "fly",
          file,
          "Fly" + if (app == null) "" else " · $app",
          emptyList(),
          "deploy",
          1,
          steps,
          listOfNotNull(places),
        )
      }
}
