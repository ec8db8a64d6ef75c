/*
 * Maps dependency names, build-file lines, container image references, Terraform provider names
 * and language ids to Tech records that carry an id, display name, role, optional icon and an
 * external flag. Dependency lookups go through of(), which scans the ordered RULES list and
 * returns the Tech of the first rule whose ecosystem string equals the given one and whose
 * NameRule accepts the name, so a specific pattern must sit above any broader glob that would also
 * match it. The other lookups are hard-coded when-chains that reuse the shared private entries, so
 * PostgreSQL found in a Maven dependency and in a container image resolves to the same Tech value.
 * Tech is a data class, so records built separately with identical arguments compare equal, while
 * two differing in any field, such as the name, do not. ofLine searches RULES by tech id, so the
 * ids it names must stay in the list.
 */
package com.altatix.codemap.overview

import com.altatix.codemap.overview.parse.NameRule

/**
 * The technology catalog: dependency rules per ecosystem, plus lookups for
 * build-file lines, container images, Terraform providers and languages.
 *
 * Dependency names are matched with exact names or globs (see NameRule). The
 * first matching rule wins.
 */
object TechCatalog {
    /** One catalogued technology. */
    data class Tech(val id: String, val name: String, val role: String, val icon: String?, val external: Boolean = false)

    /**
     * Role values stored in Tech.role; every Tech built in this object takes one of these
     * constants as its role.
     */
    const val LANGUAGE = "language"
    const val FRAMEWORK = "framework"
    const val UI = "ui"
    const val DATA = "data"
    const val REALTIME = "realtime"
    const val MESSAGING = "messaging"
    const val AI = "ai"
    const val CLOUD = "cloud"
    const val SERVICE = "service"
    const val OBSERVABILITY = "observability"
    const val INFRA = "infra"
    const val BUILD = "build"
    const val TEST = "test"

    /**
     * Holds each of the thirteen role constants once, in declaration order; a role constant added
     * above is missing from this list unless it is added here as well.
     */
    val ROLES: List<String> = listOf(
        LANGUAGE, FRAMEWORK, UI, DATA, REALTIME, MESSAGING, AI,
        CLOUD, SERVICE, OBSERVABILITY, INFRA, BUILD, TEST,
    )

    /**
     * Builds a non-external Tech whose icon defaults to the id, so t("docker", "Docker", INFRA)
     * gets icon "docker"; callers pass icon = null for no icon, or another string when the icon
     * key differs from the id.
     */
    private fun t(id: String, name: String, role: String, icon: String? = id) = Tech(id, name, role, icon)
    /**
     * Same as t() but sets external = true; since that flag is part of data-class equality,
     * switching an entry between t() and ext() changes whether it equals other copies.
     */
    private fun ext(id: String, name: String, role: String, icon: String? = id) = Tech(id, name, role, icon, external = true)

    /**
     * One catalog rule: of() compares ecosystem by exact string equality, asks names whether the
     * dependency name matches, and returns tech on the first hit.
     */
    private data class Rule(val ecosystem: String, val names: NameRule, val tech: Tech)

    /**
     * Each helper fixes the ecosystem string its rules are filed under; maven, npm, go and cargo
     * call NameRule.of without ignoreCase and take its default, while pypi and swift request
     * case-insensitive matching.
     */
    private fun maven(tech: Tech, vararg patterns: String) = Rule("maven", NameRule.of(*patterns), tech)
    private fun npm(tech: Tech, vararg patterns: String) = Rule("npm", NameRule.of(*patterns), tech)
    /**
     * Case-insensitive, so a requirement written as "Django" or "FastAPI" still hits the lowercase
     * patterns below.
     */
    private fun pypi(tech: Tech, vararg patterns: String) = Rule("pypi", NameRule.of(*patterns, ignoreCase = true), tech)
    private fun go(tech: Tech, vararg patterns: String) = Rule("go", NameRule.of(*patterns), tech)
    private fun swift(tech: Tech, vararg patterns: String) = Rule("swift", NameRule.of(*patterns, ignoreCase = true), tech)
    private fun cargo(tech: Tech, vararg patterns: String) = Rule("cargo", NameRule.of(*patterns), tech)

    // Shared entries referenced from more than one rule or lookup.
    private val POSTGRES = ext("postgresql", "PostgreSQL", DATA)
    private val MYSQL = ext("mysql", "MySQL", DATA)
    private val SQLITE = ext("sqlite", "SQLite", DATA)
    private val MONGO = ext("mongodb", "MongoDB", DATA)
    private val REDIS = ext("redis", "Redis", DATA)
    private val ELASTIC = ext("elasticsearch", "Elasticsearch", DATA)
    private val OPENAI = ext("openai", "OpenAI", AI)
    private val ANTHROPIC = ext("anthropic", "Anthropic", AI)
    private val GEMINI = ext("googlegemini", "Gemini", AI)
    private val LIVEKIT = ext("livekit", "LiveKit", REALTIME)
    private val STRIPE = ext("stripe", "Stripe", SERVICE)
    private val SENTRY = ext("sentry", "Sentry", OBSERVABILITY)
    private val DATADOG = ext("datadog", "Datadog", OBSERVABILITY)
    /**
     * Built with t(), so unlike the other observability entries it is not external.
     */
    private val OTEL = t("opentelemetry", "OpenTelemetry", OBSERVABILITY)
    private val KAFKA = ext("apachekafka", "Kafka", MESSAGING)
    private val RABBIT = ext("rabbitmq", "RabbitMQ", MESSAGING)
    private val S3 = ext("awss3", "Amazon S3", CLOUD)
    private val SQS = ext("awssqs", "Amazon SQS", MESSAGING)
    private val DYNAMO = ext("awsdynamodb", "DynamoDB", DATA)
    /**
     * icon = null overrides the id default, so this entry carries no icon; DOCUSIGN and SENDGRID
     * below do the same.
     */
    private val CENTRIFUGO = ext("centrifugo", "Centrifugo", REALTIME, icon = null)
    private val FIREBASE = ext("firebase", "Firebase", SERVICE)
    private val SUPABASE = ext("supabase", "Supabase", DATA)
    private val DEEPGRAM = ext("deepgram", "Deepgram", AI)
    private val ELEVENLABS = ext("elevenlabs", "ElevenLabs", AI)
    /**
     * GRPC is shared by the Maven and Go rules and GRAPHQL by the Maven and npm rules; both use
     * t(), so neither is external.
     */
    private val GRPC = t("grpc", "gRPC", FRAMEWORK)
    private val GRAPHQL = t("graphql", "GraphQL", FRAMEWORK)
    private val DOCUSIGN = ext("docusign", "DocuSign", SERVICE, icon = null)
    private val TWILIO = ext("twilio", "Twilio", SERVICE)
    private val SENDGRID = ext("sendgrid", "SendGrid", SERVICE, icon = null)

    /** Languages treated as markup rather than code. */
    val MARKUP: Set<String> = setOf(
        "html", "css", "scss", "sass", "less", "json", "yaml", "xml",
        "markdown", "toml", "svg", "graphql", "proto",
    )

    // Infrastructure and build tooling.
    val DOCKER = t("docker", "Docker", INFRA)

    /**
     * Public, unlike the shared entries above, so code outside this object can refer to these
     * infrastructure and build entries directly; none of them appears in RULES.
     */
    val TERRAFORM = t("terraform", "Terraform", INFRA)

    val GITHUB_ACTIONS = t("githubactions", "GitHub Actions", INFRA)

    /**
     * ofProvider builds its own Kubernetes and Helm records with the same arguments, and those
     * compare equal to these two by data-class equality.
     */
    val KUBERNETES = t("kubernetes", "Kubernetes", INFRA)

    val HELM = t("helm", "Helm", INFRA)

    val GRADLE = t("gradle", "Gradle", BUILD)

    /**
     * The icon key "swift" differs from the id, so the default icon is overridden.
     */
    val SWIFTUI = t("swiftui", "SwiftUI", UI, "swift")

    val XCODE = t("xcode", "Xcode", BUILD)

    /**
     * Reached from the com.google.cloud rule and from the google and google-beta Terraform
     * providers.
     */
    private val GOOGLE_CLOUD = ext("googlecloud", "Google Cloud", CLOUD)

    /**
     * The icon key "amazonwebservices" differs from the id "aws"; this entry is reached by the AWS
     * SDK catch-alls, boto3, localstack images and the aws Terraform provider.
     */
    private val AWS = ext("aws", "AWS", CLOUD, "amazonwebservices")

    private val AZURE = ext("azure", "Azure", CLOUD)

    private val TEMPORAL = ext("temporal", "Temporal", MESSAGING)

    /**
     * Shared by the Maven and npm testing rules.
     */
    private val PLAYWRIGHT = t("playwright", "Playwright", TEST)

    /** Dependency name → technology, per ecosystem. The first matching rule wins. */
    private val RULES: List<Rule> = buildList {
        // ---- Server frameworks ---------------------------------------------
        add(maven(t("ktor", "Ktor", FRAMEWORK), "io.ktor:ktor-server*"))
        // A trailing star matches any group or artifact beginning with the prefix, so
        // "io.micronaut*" covers every Micronaut module; ofLine fetches this entry by its id
        // "micronaut".
        add(maven(t("micronaut", "Micronaut", FRAMEWORK), "io.micronaut*"))
        add(maven(t("springboot", "Spring Boot", FRAMEWORK), "org.springframework.boot*"))
        add(maven(t("quarkus", "Quarkus", FRAMEWORK), "io.quarkus*"))
        // Vert.x's PostgreSQL client ahead of Vert.x, which would otherwise swallow it.
        add(maven(POSTGRES, "io.vertx:vertx-pg-client*"))
        add(maven(t("eclipsevertdotx", "Vert.x", FRAMEWORK), "io.vertx*"))
        // ofLine looks this entry up by id "jetpackcompose", so changing that id makes its first()
        // call throw NoSuchElementException.
        add(maven(t("jetpackcompose", "Compose Multiplatform", UI), "org.jetbrains.compose*"))
        // Java/Kotlin ORMs, query builders and migrations.
        add(maven(t("exposed", "Exposed", DATA), "org.jetbrains.exposed*"))
        add(maven(t("hibernate", "Hibernate", DATA), "org.hibernate*"))
        add(maven(t("jooq", "jOOQ", DATA, icon = null), "org.jooq*"))
        add(maven(t("flyway", "Flyway", DATA), "org.flywaydb*"))
        add(maven(t("liquibase", "Liquibase", DATA), "org.liquibase*"))

        // ---- Databases -------------------------------------------------------
        add(maven(POSTGRES, "org.postgresql:*", "com.impossibl.pgjdbc*", "*r2dbc-postgresql*"))
        add(maven(SQLITE, "org.xerial:sqlite-jdbc*"))
        add(maven(MYSQL, "mysql:*", "com.mysql:*"))
        add(maven(MONGO, "org.mongodb*"))
        add(maven(REDIS, "redis.clients:*", "io.lettuce:*", "org.redisson:*"))
        add(maven(t("apachelucene", "Lucene", DATA), "org.apache.lucene*"))

        // Elasticsearch and OpenSearch clients share one entry.
        add(maven(ELASTIC, "co.elastic*", "org.elasticsearch*", "org.opensearch*"))

        // ---- Cloud / AWS -------------------------------------------------------
        // Specific AWS SDK artifacts come before the generic AWS catch-all.
        add(maven(S3, "software.amazon.awssdk:s3*", "com.amazonaws:aws-java-sdk-s3*"))
        add(maven(SQS, "software.amazon.awssdk:sqs*", "com.amazonaws:aws-java-sdk-sqs*"))
        add(maven(DYNAMO, "software.amazon.awssdk:dynamodb*"))
        add(maven(ext("awsses", "Amazon SES", SERVICE), "software.amazon.awssdk:ses*"))
        add(maven(ext("awssns", "Amazon SNS", MESSAGING), "software.amazon.awssdk:sns*"))
        add(maven(ext("awseventbridge", "EventBridge", MESSAGING), "software.amazon.awssdk:eventbridge*", "software.amazon.awssdk:scheduler*"))
        add(maven(ext("awssecretsmanager", "Secrets Manager", CLOUD), "software.amazon.awssdk:secretsmanager*"))
        add(maven(ext("bedrock", "Amazon Bedrock", AI), "software.amazon.awssdk:bedrock*"))
        // Catch-all for both AWS SDK generations; an artifact without a specific rule above, such
        // as software.amazon.awssdk:lambda, resolves to AWS.
        add(maven(AWS, "software.amazon.awssdk*", "com.amazonaws*"))
        // Gemini ahead of the generic Google Cloud SDKs, which would otherwise
        // swallow the Vertex AI artifacts.
        add(maven(GEMINI, "com.google.genai*", "*vertexai*"))
        // Broad Google Cloud prefix; it sits below GEMINI so a com.google.cloud artifact whose
        // name contains "vertexai" is claimed by Gemini first.
        add(maven(GOOGLE_CLOUD, "com.google.cloud*"))
        add(maven(AZURE, "com.azure*"))

        // ---- AI --------------------------------------------------------------
        add(maven(OPENAI, "com.openai*", "com.aallam.openai*", "*langchain4j-open-ai*"))
        add(maven(ANTHROPIC, "com.anthropic*", "*langchain4j-anthropic*"))
        // dev.langchain4j:langchain4j-vertex-ai-gemini has a hyphen inside "vertex-ai", so the
        // "*vertexai*" glob above misses it and this rule catches it before the LangChain4j
        // catch-all.
        add(maven(GEMINI, "*langchain4j-google-ai-gemini*", "*langchain4j-vertex-ai-gemini*"))
        // Catch-all for the remaining LangChain4j modules; any more specific LangChain4j rule must
        // go above it.
        add(maven(t("langchain", "LangChain4j", AI), "dev.langchain4j*"))

        // ---- Messaging, workflow, transport ----------------------------------
        add(maven(LIVEKIT, "io.livekit*"))
        add(maven(TEMPORAL, "io.temporal*"))
        add(maven(KAFKA, "org.apache.kafka*"))
        add(maven(RABBIT, "com.rabbitmq*"))
        add(maven(GRPC, "io.grpc*"))
        add(maven(GRAPHQL, "com.graphql-java*", "com.expediagroup:graphql*"))

        // ---- Third-party services --------------------------------------------
        add(maven(STRIPE, "com.stripe*"))
        add(maven(DOCUSIGN, "com.docusign*"))
        add(maven(TWILIO, "com.twilio*"))
        add(maven(SENDGRID, "com.sendgrid*"))

        // ---- Observability ---------------------------------------------------
        add(maven(SENTRY, "io.sentry*"))
        add(maven(DATADOG, "com.datadoghq*"))
        add(maven(OTEL, "io.opentelemetry*"))

        // ---- Testing ---------------------------------------------------------
        add(maven(PLAYWRIGHT, "com.microsoft.playwright*"))
        add(maven(t("selenium", "Selenium", TEST), "org.seleniumhq*"))
        // "org.junit*" matches every artifact under that group prefix and files it under the entry
        // with id junit5.
        add(maven(t("junit5", "JUnit", TEST), "org.junit*"))
        // Kotlin testing libraries, plus PDFBox.
        add(maven(t("kotest", "Kotest", TEST, icon = null), "io.kotest*"))
        add(maven(t("mockk", "MockK", TEST, icon = null), "io.mockk*"))
        add(maven(t("testcontainers", "Testcontainers", TEST, icon = null), "org.testcontainers*"))
        // Filed under FRAMEWORK even though it sits among the testing rules.
        add(maven(t("pdfbox", "PDFBox", FRAMEWORK, icon = null), "org.apache.pdfbox*"))

        // ---- JavaScript / TypeScript ------------------------------------------
        // Frameworks and renderers.
        add(npm(t("nextdotjs", "Next.js", FRAMEWORK), "next"))
        add(npm(t("react", "React", UI), "react"))
        add(npm(t("vuedotjs", "Vue", UI), "vue"))
        add(npm(t("svelte", "Svelte", UI), "svelte", "@sveltejs/kit"))
        add(npm(t("angular", "Angular", UI), "@angular/core"))
        add(npm(t("astro", "Astro", FRAMEWORK), "astro"))
        // Shares id and icon "react" with the React entry but has a different name, so the two
        // records are not equal.
        add(npm(t("react", "React Native", UI), "react-native"))
        add(npm(t("expo", "Expo", FRAMEWORK), "expo"))
        add(npm(t("electron", "Electron", FRAMEWORK), "electron"))
        add(npm(t("tauri", "Tauri", FRAMEWORK), "@tauri-apps/*"))

        // Node server frameworks.
        add(npm(t("express", "Express", FRAMEWORK), "express"))
        add(npm(t("fastify", "Fastify", FRAMEWORK), "fastify"))
        add(npm(t("nestjs", "NestJS", FRAMEWORK), "@nestjs/core"))
        add(npm(t("hono", "Hono", FRAMEWORK), "hono"))

        // Build tooling.
        add(npm(t("vite", "Vite", BUILD), "vite"))
        add(npm(t("webpack", "webpack", BUILD), "webpack"))

        // UI libraries and 3D/visualization.
        add(npm(t("tailwindcss", "Tailwind CSS", UI), "tailwindcss"))
        add(npm(t("radixui", "Radix UI", UI), "@radix-ui/*"))
        // TanStack Query and TanStack Router are separate entries.
        add(npm(t("reactquery", "TanStack Query", UI), "@tanstack/react-query"))
        add(npm(t("tanstack", "TanStack Router", UI), "@tanstack/react-router", "@tanstack/router*"))
        add(npm(t("reactrouter", "React Router", UI), "react-router", "react-router-dom"))
        add(npm(t("redux", "Redux", UI), "@reduxjs/toolkit", "redux"))
        add(npm(t("zustand", "Zustand", UI, icon = null), "zustand"))
        add(npm(t("reacthookform", "React Hook Form", UI), "react-hook-form"))
        // Both framer-motion and motion map to one Motion entry.
        add(npm(t("framer", "Motion", UI), "framer-motion", "motion"))
        add(npm(t("threedotjs", "Three.js", UI), "three", "@react-three/*"))
        add(npm(t("d3", "D3", UI), "d3"))
        add(npm(t("reactflow", "React Flow", UI, icon = null), "@xyflow/react", "reactflow"))
        add(npm(t("codemirror", "CodeMirror", UI), "@codemirror/*", "codemirror"))
        add(npm(t("mermaid", "Mermaid", UI), "mermaid"))
        // Validation + ORM/data layer.
        add(npm(t("zod", "Zod", FRAMEWORK), "zod"))
        add(npm(t("prisma", "Prisma", DATA), "@prisma/client", "prisma"))
        add(npm(t("drizzle", "Drizzle", DATA), "drizzle-orm"))
        // Exact names: "pg" and "postgres" map to PostgreSQL, while "pg-pool" matches no rule
        // here.
        add(npm(POSTGRES, "pg", "postgres"))
        add(npm(MONGO, "mongoose", "mongodb"))
        add(npm(REDIS, "ioredis", "redis"))

        // Real-time.
        add(npm(ext("socketdotio", "Socket.IO", REALTIME), "socket.io", "socket.io-client"))
        add(npm(CENTRIFUGO, "centrifuge"))
        add(npm(LIVEKIT, "livekit-client", "@livekit/*"))

        // API + payments + backend services.
        add(npm(GRAPHQL, "graphql", "@apollo/client"))
        add(npm(STRIPE, "stripe", "@stripe/*"))
        add(npm(FIREBASE, "firebase", "firebase-admin"))
        add(npm(SUPABASE, "@supabase/*"))

        // AI.
        add(npm(OPENAI, "openai"))
        add(npm(ANTHROPIC, "@anthropic-ai/sdk"))
        add(npm(GEMINI, "@google/genai", "@google/generative-ai"))

        // Cloud + observability.
        add(npm(S3, "@aws-sdk/client-s3"))
        add(npm(AWS, "@aws-sdk/*"))
        add(npm(SENTRY, "@sentry/*"))
        // PostHog is built inline here and again for Swift; both calls use identical arguments, so
        // the records compare equal.
        add(npm(ext("posthog", "PostHog", OBSERVABILITY), "posthog-js", "posthog-node"))

        // Testing.
        add(npm(PLAYWRIGHT, "@playwright/test", "playwright", "playwright-core"))
        add(npm(t("vitest", "Vitest", TEST), "vitest"))
        add(npm(t("jest", "Jest", TEST), "jest"))
        add(npm(t("storybook", "Storybook", TEST), "@storybook/*"))
        add(npm(t("cypress", "Cypress", TEST), "cypress"))

        // ---- Python -------------------------------------------------------------
        add(pypi(t("fastapi", "FastAPI", FRAMEWORK), "fastapi"))
        add(pypi(t("django", "Django", FRAMEWORK), "django"))
        add(pypi(t("flask", "Flask", FRAMEWORK), "flask"))
        // Matches livekit and any package name starting with it, such as livekit-agents.
        add(pypi(LIVEKIT, "livekit*"))
        add(pypi(t("sqlalchemy", "SQLAlchemy", DATA), "sqlalchemy"))
        // "psycopg*" covers psycopg, psycopg2 and psycopg2-binary; asyncpg is an exact name.
        add(pypi(POSTGRES, "psycopg*", "asyncpg"))
        add(pypi(REDIS, "redis"))
        add(pypi(t("pydantic", "Pydantic", FRAMEWORK), "pydantic"))
        add(pypi(t("celery", "Celery", MESSAGING), "celery"))
        add(pypi(OPENAI, "openai"))
        add(pypi(ANTHROPIC, "anthropic"))
        add(pypi(GEMINI, "google-genai", "google-generativeai"))
        // The glob also claims provider packages such as langchain-openai, since the OpenAI and
        // Anthropic rules above accept only the exact names openai and anthropic; its id
        // "langchain" matches the Maven entry but the name differs, so the records are not equal.
        add(pypi(t("langchain", "LangChain", AI), "langchain*"))
        add(pypi(DEEPGRAM, "deepgram*"))
        add(pypi(ELEVENLABS, "elevenlabs*"))
        add(pypi(AWS, "boto3", "aioboto3"))
        add(pypi(t("numpy", "NumPy", FRAMEWORK), "numpy"))
        add(pypi(t("pandas", "pandas", FRAMEWORK), "pandas"))
        // The PyPI package is named torch, so that is the pattern.
        add(pypi(t("pytorch", "PyTorch", AI), "torch"))
        add(pypi(t("pytest", "pytest", TEST), "pytest"))
        add(pypi(SENTRY, "sentry-sdk"))

        // ---- Go -----------------------------------------------------------------
        add(go(t("gin", "Gin", FRAMEWORK), "*github.com/gin-gonic/gin*"))
        add(go(t("echo", "Echo", FRAMEWORK, icon = null), "*github.com/labstack/echo*"))
        add(go(t("chi", "chi", FRAMEWORK, icon = null), "*github.com/go-chi/chi*"))
        add(go(t("gorm", "GORM", DATA, icon = null), "*gorm.io/gorm*"))
        // The stars let a major-version path such as github.com/jackc/pgx/v5 match, and
        // github.com/lib/pq resolves to PostgreSQL too.
        add(go(POSTGRES, "*github.com/jackc/pgx*", "*github.com/lib/pq*"))
        add(go(GRPC, "*google.golang.org/grpc*"))

        // ---- Swift --------------------------------------------------------------
        add(swift(LIVEKIT, "*livekit*"))
        add(swift(FIREBASE, "*firebase*"))
        add(swift(t("alamofire", "Alamofire", FRAMEWORK, icon = null), "*alamofire*"))
        add(swift(ext("posthog", "PostHog", OBSERVABILITY), "*posthog*"))
        add(swift(DATADOG, "*datadog*"))
        add(swift(SENTRY, "*sentry*"))
        add(swift(STRIPE, "*stripe*"))
        // Image loading and animation.
        add(swift(t("kingfisher", "Kingfisher", UI, icon = null), "*kingfisher*"))
        add(swift(t("lottie", "Lottie", UI, icon = null), "*lottie*"))

        // ---- Rust ---------------------------------------------------------------
        add(cargo(t("tokio", "Tokio", FRAMEWORK, icon = null), "tokio"))
        add(cargo(t("axum", "axum", FRAMEWORK, icon = null), "axum"))
        add(cargo(t("actix", "Actix", FRAMEWORK, icon = null), "actix-web"))
        add(cargo(t("sqlx", "SQLx", DATA, icon = null), "sqlx"))
    }

    /** First catalog match for an ecosystem + dependency name, if any. */
    fun of(ecosystem: String, name: String): Tech? =
        RULES.firstOrNull { it.ecosystem == ecosystem && it.names.matches(name) }?.tech

    /**
     * Technology suggested by a single build-file line: Micronaut, or JetBrains
     * Compose.
     */
    fun ofLine(line: String): Tech? =
        when {
            "micronaut" in line -> RULES.first { it.tech.id == "micronaut" }.tech
            "compose" in line && "jetbrains" in line -> RULES.first { it.tech.id == "jetpackcompose" }.tech
            else -> null
        }

    /**
     * Container image → technology. The image name is taken without its
     * registry path and `:tag`.
     */
    fun ofImage(image: String): Tech? {
        // The part after the last slash is taken before the colon is cut, so a registry port goes
        // with the path: "localhost:5000/team/Redis:7" gives name "redis".
        val name = image.substringAfterLast('/').substringBefore(':').lowercase()
        // The whole reference, path and tag included, is kept lowercase for the pgvector check,
        // which therefore matches a path or tag as well as a name.
        val full = image.lowercase()
        // Branches are tested top to bottom and the first true one wins; substring tests such as
        // "redis" in name accept variants like "redis-stack", and "cp-kafka" reaches KAFKA through
        // the kafka substring test.
        return when {
            "pgvector" in full || name == "postgres" || name.startsWith("postgis") -> POSTGRES
            "redis" in name || "valkey" in name -> REDIS
            // Exact names only: "mysql" and "mariadb" map to MySQL, while "mysql-server" falls
            // through every branch and yields null.
            name == "mysql" || name == "mariadb" -> MYSQL
            // Prefix test, so "mongo" and "mongo-express" both map to MongoDB.
            name.startsWith("mongo") -> MONGO
            "elasticsearch" in name || "opensearch" in name -> ELASTIC
            // The localstack image is reported as the shared AWS entry.
            name == "localstack" -> AWS
            name.startsWith("centrifugo") -> CENTRIFUGO
            // Built fresh on each call; its name "Cloudflare Tunnel" differs from the "Cloudflare"
            // record ofProvider builds with the same id, so the two are not equal.
            name == "cloudflared" -> t("cloudflare", "Cloudflare Tunnel", INFRA)
            // Also built per call, with id and icon both "nginx".
            name == "nginx" -> t("nginx", "nginx", INFRA)
            "rabbitmq" in name -> RABBIT
            "kafka" in name -> KAFKA
            // Built with ext() on each call, so it is external and filed under DATA.
            name == "minio" -> ext("minio", "MinIO", DATA)
            // Prefix test, so "livekit-server" or any other name starting with livekit maps to the
            // shared LiveKit entry.
            name.startsWith("livekit") -> LIVEKIT
            "temporal" in name -> TEMPORAL
            else -> null
        }
    }

    /** Terraform provider name → technology. */
    fun ofProvider(provider: String): Tech? =
        when (provider.lowercase()) {
            "aws" -> AWS
            "google", "google-beta" -> GOOGLE_CLOUD
            "azurerm", "azuread" -> AZURE
            "cloudflare" -> t("cloudflare", "Cloudflare", INFRA)
            "github" -> t("github", "GitHub", INFRA)
            "kubernetes" -> t("kubernetes", "Kubernetes", INFRA)
            "helm" -> t("helm", "Helm", INFRA)
            "datadog" -> DATADOG
            "vercel" -> t("vercel", "Vercel", INFRA)
            else -> null
        }

    /**
     * Technology for a language id. Unknown ids get their id with a capitalized
     * first letter as the name, and no icon.
     */
    fun language(id: String): Tech =
        when (id) {
            "kotlin" -> t("kotlin", "Kotlin", LANGUAGE)
            "java" -> t("java", "Java", LANGUAGE, icon = "openjdk")
            "scala" -> t("scala", "Scala", LANGUAGE)
            "elixir" -> t("elixir", "Elixir", LANGUAGE)
            "typescript" -> t("typescript", "TypeScript", LANGUAGE)
            "tsx" -> t("typescript", "TypeScript", LANGUAGE)
            "javascript" -> t("javascript", "JavaScript", LANGUAGE)
            "jsx" -> t("javascript", "JavaScript", LANGUAGE)
            "python" -> t("python", "Python", LANGUAGE)
            "c" -> t("c", "C", LANGUAGE)
            "cpp" -> t("cplusplus", "C++", LANGUAGE)
            "csharp" -> t("dotnet", "C#", LANGUAGE)
            "c_sharp" -> t("dotnet", "C#", LANGUAGE)
            "go" -> t("go", "Go", LANGUAGE)
            "rust" -> t("rust", "Rust", LANGUAGE)
            "ruby" -> t("ruby", "Ruby", LANGUAGE)
            "php" -> t("php", "PHP", LANGUAGE)
            "swift" -> t("swift", "Swift", LANGUAGE)
            "dart" -> t("dart", "Dart", LANGUAGE)
            "sh" -> t("gnubash", "Bash", LANGUAGE)
            "bash" -> t("gnubash", "Bash", LANGUAGE)
            "shell" -> t("gnubash", "Bash", LANGUAGE)
            "sql" -> t("sql", "SQL", LANGUAGE, icon = null)
            "hcl" -> t("terraform", "Terraform", INFRA)
            "terraform" -> t("terraform", "Terraform", INFRA)
            else -> t(id, id.replaceFirstChar { it.uppercase() }, LANGUAGE, icon = null)
        }
}
