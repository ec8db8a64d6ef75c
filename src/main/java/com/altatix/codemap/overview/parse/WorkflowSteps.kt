/*
 * turns ci steps into StepTag labels from three sources: github actions `uses:` strings, orb
 * commands and parsed shell commands. ofAction normalises its input with repository, then looks it
 * up in ACTIONS and falls back to OWNERS by owner name. ofOrb and ofCommand first pick a branch by
 * tool name, then often check the command's words or verb. started reads which workflow or
 * pipeline a command hands off to, and trivial flags setup commands. All state is read-only
 * tables, so the functions can be called in any order.
 */
package com.altatix.codemap.overview.parse

// how a workflow step reads at a glance, and which few may call down to another workflow.
object WorkflowSteps {

    /**
     * entries that pass deploys = true are the ones that change something outside the build. These
     * leave deploys at StepTag's default.
     */
    private val TESTS = StepTag("tests", "runs tests", icon = null)
    private val LINT = StepTag("lint", "lints and type-checks", icon = null)
    private val DOCKER = StepTag("docker", "builds a Docker image", icon = "docker")
    private val ECR = StepTag("ecr", "pushes to ECR", icon = "awsecr")

    private val HELM = StepTag("helm", "deploys with Helm", icon = "helm", deploys = true)
    private val KUBECTL = StepTag("kubectl", "updates Kubernetes", icon = "kubernetes", deploys = true)
    private val ARGOCD = StepTag("argocd", "syncs Argo CD", icon = "argo", deploys = true)
    /**
     * the three terraform tags share an icon but have separate ids, so apply, plan and plain cli
     * setup stay apart. Only apply sets deploys.
     */
    private val TERRAFORM_APPLY =
        StepTag("terraform", "applies Terraform", icon = "terraform", deploys = true)
    private val TERRAFORM_PLAN = StepTag("terraformplan", "plans Terraform", icon = "terraform")
    /**
     * the label names the tool rather than an action, because setting up the terraform cli does
     * nothing by itself.
     */
    private val TERRAFORM_SETUP = StepTag("terraformcli", "Terraform", icon = "terraform")
    private val S3 = StepTag("s3sync", "uploads to S3", icon = "awss3", deploys = true)
    private val CLOUDFRONT =
        StepTag("cloudfront", "refreshes CloudFront", icon = "awscloudfront", deploys = true)

    private val XCODE = StepTag("xcode", "builds the iOS app", icon = "xcode")
    private val TESTFLIGHT =
        StepTag("testflight", "ships to TestFlight", icon = "appstore", deploys = true)
    private val MIGRATE = StepTag("migrate", "migrates the database", icon = "flyway")

    /**
     * it is public, unlike the other tags, and no function in this object returns it, so code that
     * wants it refers to it by name.
     */
    val APPROVAL = StepTag("approval", "waits for approval", icon = null)

    private val RELEASE = StepTag("release", "creates a GitHub release", icon = "github")
    private val VERCEL = StepTag("vercel", "deploys to Vercel", icon = "vercel", deploys = true)
    private val CLOUDFLARE =
        StepTag("cloudflare", "deploys to Cloudflare", icon = "cloudflare", deploys = true)
    private val HEROKU = StepTag("heroku", "deploys to Heroku", icon = "heroku", deploys = true)
    private val SLACK = StepTag("slack", "tells Slack", icon = "slack")

    // the fastlane lanes that send a build out to people rather than only to a developer's phone.
    private val TESTFLIGHT_LANES = setOf("beta", "pilot", "upload_to_testflight", "testflight", "release")

    // github actions by repository, for `uses:` of a job step.
    private val ACTIONS = mapOf(
        "actions/setup-java" to StepTag("gradle", "Gradle", icon = "gradle"),
        "gradle/actions" to StepTag("gradle", "Gradle", icon = "gradle"),
        "gradle/gradle-build-action" to StepTag("gradle", "Gradle", icon = "gradle"),
        "actions/setup-node" to StepTag("node", "Node", icon = "nodedotjs"),
        "pnpm/action-setup" to StepTag("node", "Node", icon = "nodedotjs"),
        "oven-sh/setup-bun" to StepTag("bun", "Bun", icon = "bun"),
        "actions/setup-python" to StepTag("python", "Python", icon = "python"),
        "astral-sh/setup-uv" to StepTag("python", "Python", icon = "python"),
        "actions/setup-go" to StepTag("go", "Go", icon = "go"),

        "docker/build-push-action" to DOCKER,
        "docker/setup-buildx-action" to DOCKER,
        "aws-actions/amazon-ecr-login" to ECR,
        "aws-actions/configure-aws-credentials" to
            StepTag("aws", "signs in to AWS", icon = "amazonwebservices"),
        "aws-actions/amazon-ecs-deploy-task-definition" to
            StepTag("ecs", "updates the ECS service", icon = "awsecs", deploys = true),
        "google-github-actions/auth" to
            StepTag("gcp", "signs in to Google Cloud", icon = "googlecloud"),
        "google-github-actions/deploy-cloudrun" to
            StepTag("cloudrun", "deploys to Cloud Run", icon = "googlecloud", deploys = true),
        "azure/login" to StepTag("azure", "signs in to Azure", icon = "microsoftazure"),

        "azure/setup-helm" to HELM,
        "hashicorp/setup-terraform" to TERRAFORM_SETUP,
        "azure/setup-kubectl" to StepTag("kubectlcli", "Kubernetes", icon = "kubernetes"),

        "maxim-lobanov/setup-xcode" to XCODE,
        "actions/upload-artifact" to StepTag("artifact", "keeps artifacts", icon = "githubactions"),

        "codecov/codecov-action" to StepTag("codecov", "coverage", icon = "codecov"),
        "amondnet/vercel-action" to VERCEL,
        "cloudflare/wrangler-action" to CLOUDFLARE,
        "cloudflare/pages-action" to CLOUDFLARE,
        "softprops/action-gh-release" to RELEASE,
        "peter-evans/repository-dispatch" to
            StepTag("dispatch", "starts work in another repository", icon = "githubactions"),
        "expo/expo-github-action" to StepTag("eas", "ships with Expo", icon = "expo"),
    )

    // fallback by the action's owner when the repository itself is not listed.
    private val OWNERS = mapOf(
        "slackapi" to SLACK,
        "argoproj" to ARGOCD,
    )

    /**
     * the orb is keyed by its last path segment, lowercased, so `circleci/aws-ecr` matches
     * "aws-ecr". Commands are tested with hasWord, so `build-and-push-image` splits into build,
     * and, push, image and gives DOCKER. Some orbs (aws-ecr, aws-s3, slack, cypress) return their
     * tag whatever the command. Unknown orbs give null.
     */
    fun ofOrb(orb: String, command: String): StepTag? = when (orb.substringAfterLast('/').lowercase()) {
        "docker" -> if (command.hasWord("build", "publish", "push")) DOCKER else null
        "aws-ecr" -> ECR
        "aws-ecs" -> if (command.hasWord("deploy", "update")) {
            // this tag has the same fields as the ecs entry in ACTIONS and the ecs branch of
            // ofCommand.
            StepTag("ecs", "updates the ECS service", icon = "awsecs", deploys = true)
        } else {
            null
        }
        "gcp-cloud-run" -> if (command.hasWord("deploy")) {
            StepTag("cloudrun", "deploys to Cloud Run", icon = "googlecloud", deploys = true)
        } else {
            null
        }
        "helm" -> if (command.hasWord("install", "upgrade")) HELM else null
        "heroku" -> if (command.hasWord("deploy")) HEROKU else null
        "terraform" -> when {
            // apply and destroy are tested before plan, so a command such as `plan-and-apply`
            // counts as TERRAFORM_APPLY, not TERRAFORM_PLAN.
            command.hasWord("apply", "destroy") -> TERRAFORM_APPLY
            command.hasWord("plan") -> TERRAFORM_PLAN
            command.hasWord("fmt", "validate") -> LINT
            else -> null
        }

        "kubernetes" -> if (command.hasWord("create", "update", "apply", "rollout")) KUBECTL else null
        "aws-eks" -> if (command.hasWord("create", "update", "apply", "rollout")) KUBECTL else null
        "aws-cli" -> ACTIONS["aws-actions/configure-aws-credentials"]
        "aws-s3" -> S3
        "codecov" -> ACTIONS["codecov/codecov-action"]

        "slack" -> SLACK
        "node" -> if (command.hasWord("test")) TESTS else ACTIONS["actions/setup-node"]
        "python" -> if (command.hasWord("test")) TESTS else ACTIONS["actions/setup-python"]
        "cypress" -> TESTS
        else -> null
    }

    /**
     * picks a branch by command.name, where aliases share one arm, then mostly by command.verb. A
     * known tool with a verb that does nothing worth showing gives null, as does an unknown tool.
     */
    fun ofCommand(command: ShellCommand): StepTag? = when (command.name) {
        "terraform", "terragrunt", "tofu" -> when (command.verb) {
            "apply", "destroy" -> TERRAFORM_APPLY
            "plan" -> TERRAFORM_PLAN
            "validate", "fmt" -> LINT
            else -> null
        }

        "pulumi", "sls", "serverless", "cdk", "sam" -> if (command.verb in setOf("deploy", "up")) {
            // the tag is built from the tool name itself, so `sam deploy` gives id "sam" and label
            // "deploys with sam", with no icon.
            StepTag(command.name, "deploys with ${command.name}", icon = null, deploys = true)
        } else {
            null
        }

        "helm" -> if (command.verb in setOf("upgrade", "install")) HELM else null
        "kubectl" -> if (command.verb in setOf("apply", "rollout", "set", "replace", "patch")) KUBECTL else null
        "skaffold" -> if (command.verb in setOf("run", "deploy")) KUBECTL else null
        "flyctl", "fly" -> if (command.verb == "deploy") {
            StepTag("fly", "deploys to Fly", icon = "flydotio", deploys = true)
        } else {
            null
        }

        // `buildkite-agent pipeline upload` hands back more steps rather than finishing anything.
        "buildkite-agent" -> if (command.has("pipeline", "upload")) {
            // the id "calls" is not a deploy. started reads the argument after `upload` from the
            // same command to name what comes next.
            StepTag("calls", "uploads more steps", icon = "buildkite")
        } else {
            null
        }

        "gcloud" -> if (command.has("run", "deploy")) {
            StepTag("cloudrun", "deploys to Cloud Run", icon = "googlecloud", deploys = true)
        } else {
            null
        }
        "ansible-playbook" -> StepTag("ansible", "runs an Ansible playbook", icon = "ansible", deploys = true)
        "vercel" -> VERCEL
        "netlify" -> if (command.verb == "deploy") {
            StepTag("netlify", "deploys to Netlify", icon = "netlify", deploys = true)
        } else {
            null
        }
        "wrangler" -> if (command.verb in setOf("deploy", "publish")) CLOUDFLARE else null
        "heroku" -> if (command.has("container", "release") || command.verb == "deploy") HEROKU else null
        "firebase" -> if (command.verb == "deploy") {
            StepTag("firebase", "deploys to Firebase", icon = "firebase", deploys = true)
        } else {
            null
        }
        "eas" -> if (command.verb in setOf("build", "submit", "update")) {
            StepTag("eas", "ships with Expo", icon = "expo", deploys = true)
        } else {
            null
        }
        "dbmate", "flyway", "goose", "alembic", "liquibase" -> MIGRATE
        "prisma" -> if (command.verb == "migrate") MIGRATE else null
        "argocd" -> ARGOCD
        "docker" -> if (command.verb in setOf("build", "buildx", "push")) DOCKER else null
        "go" -> when (command.verb) {
            "test" -> TESTS
            "vet" -> LINT
            else -> null
        }

        "cargo" -> when (command.verb) {
            "test" -> TESTS
            "clippy", "fmt" -> LINT
            else -> null
        }

        "gradle", "gradlew" -> gradle(command.arguments)
        "bun", "npm", "pnpm", "yarn" -> script(command.arguments.filter { it != "run" && !it.startsWith("-") })
        "gh" -> if (command.has("release", "create")) RELEASE else null
        "playwright", "vitest", "jest", "pytest" -> TESTS
        "ruff", "eslint", "oxlint", "biome", "golangci-lint", "ktlint", "swiftlint", "mypy", "pyright", "tsc" -> LINT
        "xcodebuild" -> XCODE
        "xcrun" -> if (command.verb == "altool") TESTFLIGHT else null
        "fastlane" -> if (command.arguments.any { it in TESTFLIGHT_LANES }) TESTFLIGHT else XCODE
        "mvn", "mvnw" -> if (command.arguments.any { it == "test" || it == "verify" }) TESTS else null

        "aws" -> when {
            // the arms are tried in order and the first match wins. Sync and cp to s3 both count
            // as uploads.
            command.has("s3", "sync") || command.has("s3", "cp") -> S3
            command.has("cloudfront", "create-invalidation") -> CLOUDFRONT
            command.has("ecs", "update-service") ->
                StepTag("ecs", "updates the ECS service", icon = "awsecs", deploys = true)
            command.has("lambda", "update-function-code") ->
                StepTag("lambda", "updates the Lambda", icon = "awslambda", deploys = true)
            // fetching an ecr login password is treated as the push step, the same as the ecr
            // login action.
            command.has("ecr", "get-login-password") -> ECR
            else -> null
        }

        else -> null
    }

    // which workflow or pipeline `gh workflow run`, `buildkite-agent pipeline upload` or
    // `argocd app sync` starts next.
    fun started(command: ShellCommand): String? = when (command.name) {
        "gh" -> if (command.has("workflow", "run")) {
            // takes the first non-flag argument after the first `run`, so `gh workflow run
            // deploy.yml --ref main` gives "deploy.yml". If nothing follows, or only flags follow,
            // the result is null.
            command.arguments.dropWhile { it != "run" }.drop(1).firstOrNull { !it.startsWith("-") }
        } else {
            null
        }
        "buildkite-agent" -> if (command.has("pipeline", "upload")) {
            // the same rule after `upload`, so the pipeline file named after it is returned.
            command.arguments.dropWhile { it != "upload" }.drop(1).firstOrNull { !it.startsWith("-") }
        } else {
            null
        }
        "argocd" -> if (command.has("app", "sync")) {
            // the first non-flag argument after `sync` is the app name.
            command.arguments.dropWhile { it != "sync" }.drop(1).firstOrNull { !it.startsWith("-") }
        } else {
            null
        }
        else -> null
    }

    // commands that only set up or move things around and are not a step of their own.
    private val TRIVIAL = setOf(
        "echo", "cd", "set", "export", "mkdir", "rm", "cp", "mv",
        "cat", "ls", "chmod", "sleep", "exit", "true", "false", "test",
        "printf", "source", "touch", "git", "curl", "jq", "sed",
        "awk", "grep", "tee", "tar", "unzip", "zip", "wget",
        "date", "read", "local", "return", "shift", "trap",
        "pwd", "which", "[", "[[",
    )

    // plain shell tools, variable assignments and variable expansions
    fun trivial(command: ShellCommand): Boolean =
        command.name in TRIVIAL || command.name.contains('=') || command.name.startsWith("$")

    /**
     * local actions (`./`) and docker images give null. The ref after '@' is cut off, the rest is
     * lowercased, and only owner/repository is kept, so `gradle/actions/setup-gradle@v3` becomes
     * "gradle/actions". A string such as `checkout@v4`, without two non-empty parts, gives null.
     */
    fun repository(uses: String): String? {
        if (uses.startsWith("./") || uses.startsWith("docker://")) return null
        val path = uses.substringBefore('@').lowercase()
        val parts = path.split('/')
        return if (parts.size >= 2 && parts[0].isNotEmpty() && parts[1].isNotEmpty()) {
            parts[0] + "/" + parts[1]
        } else {
            null
        }
    }

    fun ofAction(uses: String): StepTag? {
        val repository = repository(uses) ?: return null
        // an exact repository match wins, otherwise the owner is tried. For example,
        // `slackapi/slack-github-action` is not in ACTIONS, so OWNERS["slackapi"] gives SLACK.
        // Table keys are lowercase because repository lowercases.
        return ACTIONS[repository] ?: OWNERS[repository.substringBefore('/')]
    }

    /**
     * flags are dropped and each task path is cut to its last segment. For example,
     * `:app:testDebugUnitTest` becomes "testdebugunittest", which ends in "test".
     */
    private fun gradle(arguments: List<String>): StepTag? {
        val tasks = arguments
            .filter { !it.startsWith("-") }
            .map { it.substringAfterLast(':').lowercase() }
        return when {
            tasks.any { it == "test" || it == "check" || it.endsWith("test") } -> TESTS
            tasks.any { it in setOf("ktlintcheck", "detekt", "spotlesscheck", "lint") } -> LINT
            // flywayMigrate and a task named exactly update both count as migrations.
            tasks.any { it in setOf("flywaymigrate", "update") } -> MIGRATE
            else -> null
        }
    }

    // what a package manager run is about, from the script names it is given.
    private fun script(words: List<String>): StepTag? {
        // names are lowercased before matching, so `Test:Unit` still matches the `test:` prefix.
        val names = words.map { it.lowercase() }
        return when {
            // tests win over lint when both appear, and any script name outside these lists gives
            // null.
            names.any { it == "test" || it.startsWith("test:") || it == "vitest" || it == "e2e" } -> TESTS

            names.any {
                it == "lint" || it.startsWith("lint:") ||
                    it == "typecheck" || it == "type-check" || it == "tsc"
            } -> LINT
            else -> null
        }
    }

    // matched as whole words, so `invalidation` never satisfies a check for `build`.
    private fun String.hasWord(vararg wanted: String): Boolean =
        lowercase().split('-', '_').any { it in wanted }
}
