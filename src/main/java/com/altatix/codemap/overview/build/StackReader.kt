/*
 * Collects the technologies a project uses and returns them as a deduplicated, ordered list of
 * OverviewTech entries. stack gathers evidence in a fixed order: language shares from AppCode,
 * then build manifests (with an optional version catalog), then Dockerfiles and compose images,
 * then Xcode and SwiftPM data for mobile projects, and finally terraform blocks for infra
 * projects. Every finding passes through one local add helper, so the first sighting of a tech id
 * fixes its file and line. Ids of external techs are gathered in a set that persists across calls
 * and is exposed as externals.
 */
package com.altatix.codemap.overview.build

import com.altatix.client.Json
import com.altatix.client.response.OverviewTech
import com.altatix.codemap.inspect.references.BuildFiles
import com.altatix.codemap.overview.TechCatalog
import com.altatix.codemap.overview.TechCatalog.Tech
import com.altatix.codemap.overview.parse.FileNames
import com.altatix.codemap.overview.parse.SourceStrings
import com.altatix.codemap.overview.parse.YamlTree
import com.altatix.diagram.infra.TerraformReader

/** Toolchain and infrastructure reader: build manifests, container files, mobile resolution, and terraform blocks. */
class StackReader(private val folder: BuildFolder, private val code: AppCode) {
    /**
     * Filled by every stack call and never cleared, so externals holds the union over all projects
     * read by this instance.
     */
    private val externalIds = HashSet<String>()
    val externals: Set<String> get() = externalIds

    /**
     * The group folder, when given, is where a shared version catalog and group-level Dockerfiles
     * and compose files are looked up.
     */
    fun stack(p: Project, kind: String, dirs: List<String>, group: String?): List<OverviewTech> {
        val files = folder.files; val inDir = folder.inDir
        val found = LinkedHashMap<String, OverviewTech>()
        fun add(t: Tech, file: String, line: Int, share: Double? = null) {
            if (t.external) externalIds += t.id
            // putIfAbsent keeps the first sighting, so languages, which are added first, keep
            // their share even if a later source names the same id.
            found.putIfAbsent(t.id, OverviewTech(t.id, t.name, t.role, t.icon, file, line, share))
        }
        // Languages with their share of the line counts.
        val langs = code.languages(dirs); val total = langs.sumOf { it.lines }.coerceAtLeast(1)
        // The share is each language's fraction of the summed line counts. For example, 300 Kotlin
        // lines and 100 Java lines give shares of 0.75 and 0.25.
        langs.forEach { l ->
            val tech = TechCatalog.language(l.id)
            // The anchor is the first code file in that language; if there is none, it is the
            // project's first marker file.
            val file = code.code(dirs).firstOrNull { it.language == l.id }?.path ?: p.markers.first()
            add(tech, file, 1, l.lines.toDouble() / total)
        }
        // The group-prefixed catalog wins over the root one. Without a group, or when neither file
        // is known, dependencies are resolved with an empty catalog.
        val catalog = group?.let { g -> listOf("${g.prefix()}gradle/libs.versions.toml", "gradle/libs.versions.toml")
            .firstOrNull { it in folder.known }?.let { BuildFiles.versionCatalogOrEmpty(it, folder.text(it)) } } ?: emptyMap()
        // The catalog file itself is skipped here, because it only feeds version aliases into the
        // other manifests.
        dirs.flatMap { d -> inDir[d].orEmpty().filter { BuildFiles.isBuildFile(it) && !it.endsWith("libs.versions.toml") } }.forEach { buildFile ->
            val manifest = BuildFiles.parse(buildFile, folder.text(buildFile), catalog)
            // Dependencies that TechCatalog does not recognise are dropped. The line points at the
            // declaration inside the manifest.
            manifest.dependencies.forEach { dep -> TechCatalog.of(dep.ecosystem, dep.name)?.let { add(it, buildFile, folder.lineOf(buildFile, dep)) } }
            // Lines the manifest parser could not read still get a chance at a match through a
            // line-level lookup.
            manifest.unread.forEach { line -> TechCatalog.ofLine(line)?.let { add(it, buildFile, folder.lineOf(buildFile, line)) } }
            if (buildFile.substringAfterLast('/').startsWith("build.gradle")) add(TechCatalog.GRADLE, buildFile, 1)
        }
        // Containers: Dockerfiles in the project root or in the group folder
        // (there only when named after the project or plain "Dockerfile") and
        // the compose images used by the region.
        listOfNotNull(p.dir, group).distinct().forEach { d ->
            inDir[d].orEmpty().forEach { f ->
                val name = f.substringAfterLast('/')
                // In the project folder, every accepted Dockerfile counts. In the group folder, a
                // file counts only if its name contains the project folder's last segment (for
                // example, api.Dockerfile for services/api) or is exactly Dockerfile.
                if (FileNames.isDockerfile(name) && (d == p.dir || name.contains(p.dir.substringAfterLast('/')) || name == "Dockerfile")) add(TechCatalog.DOCKER, f, 1)
                // Only services with a scalar image value are considered. Unparsable YAML, a
                // missing services key and image-less services are skipped.
                if (FileNames.isCompose(name)) YamlTree.read(folder.text(f))?.get("services")?.children?.forEach { svc ->
                    val img = svc.get("image") ?: return@forEach; val v = img.value ?: return@forEach
                    TechCatalog.ofImage(v)?.let { add(it, f, img.line) } }
            }
        }
        if (kind == "mobile") {
            // The Swift check is limited to files under the project folder's prefix, so Swift code
            // in sibling projects does not turn this one into an Xcode project.
            if (files.any { it.endsWith(".swift") && it.startsWith(p.dir.prefix()) }) {
                // An Xcode project has no pom/gradle: declare the platform tech,
                // and pull the SwiftPM dependencies from Package.resolved
                // (SPM's lock file) when the project has one.
                add(TechCatalog.XCODE, p.markers.first(), 1)
                // A prefix match on the file name, rather than equality, also accepts variants of
                // Package.resolved.
                files.filter { it.startsWith(p.dir.prefix()) && it.substringAfterLast('/').startsWith("Package.resolved") }.forEach { resolved ->
                    val json = runCatching { Json.mapper.readTree(folder.text(resolved)) }.getOrNull() ?: return@forEach
                    // Supports both lock layouts: pins at the top level, or nested under object.
                    val pins = json["pins"] ?: json["object"]?.get("pins")
                    pins?.forEach { pin ->
                        val id = ((pin["identity"] ?: pin["package"])?.asString() ?: "")
                        val loc = ((pin["location"] ?: pin["repositoryURL"])?.asString() ?: "")
                        (TechCatalog.of("swift", id) ?: TechCatalog.of("swift", loc))
                            ?.let { add(it, resolved, folder.lineOf(resolved, id.ifEmpty { loc })) }
                    }
                }
                // The SwiftUI anchor is the first Swift file in the project that imports SwiftUI,
                // together with the line of that import.
                files.filter { it.endsWith(".swift") && it.startsWith(p.dir.prefix()) }
                    .firstNotNullOfOrNull { f -> SourceStrings.swiftImport(folder.text(f), "SwiftUI")?.let { f to it } }
                    ?.let { (f, l) -> add(TechCatalog.SWIFTUI, f, l) }
            }
        }
        // Each terraform finding carries its own file and line as the anchor.
        if (kind == "infra") terraform(p.dir).forEach { (t, anchor) -> add(t, anchor.first, anchor.second) }
        // Runtime techs come first, then the rest by descending share, with a missing share
        // counting as 0.0. The sort is stable, so ties keep their discovery order.
        return found.values.sortedWith(compareBy<OverviewTech> { it.role != "runtime" }.thenByDescending { it.share ?: 0.0 })
    }

    /** Map terraform blocks to techs: the providers of modules, resources and data blocks, plus the AWS resources that imply a managed service. */
    private fun terraform(dir: String): List<Pair<Tech, Pair<String, Int>>> {
        val out = ArrayList<Pair<Tech, Pair<String, Int>>>()
        // Only .tf files under the project folder are read.
        val tf = folder.files.filter { it.endsWith(".tf") && it.startsWith(dir.prefix()) }
        tf.forEach { f ->
            TerraformReader.read(f, folder.text(f)).forEach { b ->
                val provider = when (b.kind) {
                    // A third-party module stands for the service behind it (a
                    // terraform-aws-modules/database module is a managed database),
                    // so only external <namespace>/<name>/<provider> sources count.
                    "module" -> b.attributes["source"]
                        ?.takeUnless { it.startsWith(".") || "://" in it || "::" in it }
                        ?.split('/')?.takeIf { it.size == 3 }?.last()
                    "resource", "data" -> b.type.substringBefore('_') // resource/data "aws_ecs_cluster" → aws
                    else -> null
                }
                // For example, the module source terraform-aws-modules/rds/aws yields the provider
                // aws, while ./local or git:: sources yield nothing. Providers unknown to
                // TechCatalog are dropped.
                provider?.let { TechCatalog.ofProvider(it) }?.let { out.add(it to (f to b.line)) }
                // A resource can add both its provider tech and one service tech. The first
                // matching prefix in map order wins: aws_db_instance maps to RDS, and
                // aws_lb_listener maps to Load Balancer.
                if (b.kind == "resource") AWS_RESOURCES.entries.firstOrNull { b.type.startsWith(it.key) }?.let { out.add(it.value to (f to b.line)) }
            }
        }
        if (out.isNotEmpty()) out.add(0, TechCatalog.TERRAFORM to (tf.first() to 1))
        return out
    }

    private companion object {
        /**
         * Insertion order decides which prefix matches first. Several prefixes share a tech id,
         * and the add helper in stack collapses those duplicates.
         */
        val AWS_RESOURCES = linkedMapOf(
            "aws_ecs_" to Tech("awsecs", "Amazon ECS", "cloud", "awsecs"),
            "aws_eks_" to Tech("awseks", "Amazon EKS", "cloud", "awseks"),
            "aws_lambda_" to Tech("awslambda", "AWS Lambda", "cloud", "awslambda"),
            "aws_db_" to Tech("awsrds", "Amazon RDS", "cloud", "awsrds"), // aws_db_instance / aws_db_subnet_group
            "aws_rds_" to Tech("awsrds", "Amazon RDS", "cloud", "awsrds"),
            "aws_elasticache_" to Tech("awselasticache", "ElastiCache", "cloud", "awselasticache"),
            "aws_s3_bucket" to Tech("awss3", "Amazon S3", "cloud", "awss3"),
            "aws_sqs_" to Tech("awssqs", "Amazon SQS", "cloud", "awssqs"),
            "aws_cloudfront_" to Tech("awscloudfront", "CloudFront", "cloud", "awscloudfront"),
            "aws_lb" to Tech("awselb", "Load Balancer", "cloud", "awselb"), // aws_lb / aws_lb_*
            "aws_alb" to Tech("awselb", "Load Balancer", "cloud", "awselb"), // aws_alb / aws_alb_listener
            "aws_route53_" to Tech("awsroute53", "Route 53", "cloud", "awsroute53"),
            "aws_ecr_" to Tech("awsecr", "Amazon ECR", "cloud", "awsecr"),
            "aws_scheduler_" to Tech("awseventbridge", "EventBridge", "cloud", "awseventbridge"), // aws_scheduler_schedule / _group
            "aws_cloudwatch_event_" to Tech("awseventbridge", "EventBridge", "cloud", "awseventbridge"),
            "aws_secretsmanager_" to Tech("awssecretsmanager", "Secrets Manager", "cloud", "awssecretsmanager"),
            "aws_cognito_" to Tech("awscognito", "Cognito", "cloud", "awscognito"),
            "aws_apigatewayv2_" to Tech("awsapigateway", "API Gateway", "cloud", "awsapigateway"),
            "aws_api_gateway_" to Tech("awsapigateway", "API Gateway", "cloud", "awsapigateway"),
            "aws_ses_" to Tech("awsses", "Amazon SES", "cloud", "awsses"),
            "aws_sns_" to Tech("awssns", "Amazon SNS", "cloud", "awssns"),
            "aws_dynamodb_" to Tech("awsdynamodb", "DynamoDB", "cloud", "awsdynamodb"),
            "aws_wafv2_" to Tech("awswaf", "AWS WAF", "cloud", "awswaf"),
            "aws_vpc" to Tech("awsvpc", "Amazon VPC", "cloud", "awsvpc"),
        )
    }
}
