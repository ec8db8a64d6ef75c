package com.altatix.cli

import com.altatix.ai.AiModels
import com.altatix.ai.AiSettings
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.client.fileview.ComposePicture
import com.altatix.client.fileview.ConfigPicture
import com.altatix.client.fileview.DependencyPicture
import com.altatix.client.fileview.GitignorePicture
import com.altatix.client.fileview.NginxPicture
import com.altatix.client.readme.DiagramFixed
import com.altatix.client.response.DomainMapResponse
import com.altatix.client.response.ExplainStatusResponse
import com.altatix.client.response.FileInsightResponse
import com.altatix.client.response.ImpactResponse
import com.altatix.client.response.InspectFocusResponse
import com.altatix.client.response.InspectResponse
import com.altatix.client.response.MapSearchHit
import com.altatix.client.response.MapTourResponse
import com.altatix.client.response.OverviewPattern
import com.altatix.client.response.OverviewPeople
import com.altatix.client.response.OverviewResponse
import com.altatix.client.response.StartHereResponse
import com.altatix.codemap.inspect.built.ScopeTopic
import com.altatix.codemap.readme.ReadmeVerifier
import com.altatix.workspace.WorkspaceException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.lib.PersonIdent
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import stubs.llm.start

/** Each job of the program, run as the start runs it: one [Codemap] over a small shop, AI from the LLM stand-in. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class CodemapTest {
    private val server = start(0)
    private val dir = Files.createTempDirectory("codemap-start")
    private val folder = sample(dir.resolve("shop"))
    private val codemap = Codemap(folder, models(server.address.port), dir.resolve("data"))

    // The explain run the insight, search and knowledge jobs read.
    private val explained by lazy { run<ExplainStatusResponse>("explain") }

    @AfterAll
    fun close() {
        codemap.close()
        server.stop(0)
        dir.toFile().deleteRecursively()
    }

    private inline fun <reified T> run(command: String, vararg args: String): T =
        runBlocking { codemap.run(command, args.toList()) } as T

    @Test
    fun `the tour is written from the explained map, from the entry function on`() {
        explained
        val tour = run<MapTourResponse>("tour")
        assertEquals("ai", tour.source)
        assertEquals("$SERVER#main", tour.steps.first().anchorSymbolId)
    }

    @Test
    fun `explain writes the insights that insight and search read`() {
        assertEquals("done", explained.state)
        assertEquals(explained.filesTotal, explained.filesDone)
        assertNotNull(run<FileInsightResponse>("insight", BOOK).summary)
        assertContains(run<List<MapSearchHit>>("search", "OrderBook").map { it.path }, BOOK)
    }

    @Test
    fun `domains are mapped from the entry flows`() {
        assertTrue(run<DomainMapResponse>("domains").domains.isEmpty())
        val mapped = run<DomainMapResponse>("map-domains").domains
        assertContains(mapped.flatMap { d -> d.flows.map { it.file } }, SERVER)
        assertEquals(mapped, run<DomainMapResponse>("domains").domains)
    }

    @Test
    fun `impact of the last commit and of one function`() {
        val range = assertNotNull(run<ImpactResponse?>("impact", "HEAD~1", "HEAD"))
        assertEquals(setOf(BOOK, "pricing/rules.py"), range.changed.map { it.path }.toSet())
        val gross = assertNotNull(run<ImpactResponse?>("impact-of", "$TAX#Tax.gross"))
        assertEquals(listOf(BOOK, SERVER), gross.affected.map { it.path })
        // Opened at a folder inside the repository, the range is named from that folder and its callers are traced.
        Codemap(folder.resolve("app"), models(server.address.port), dir.resolve("app-data")).use { app ->
            val inside = runBlocking { app.run("impact", listOf("HEAD~1", "HEAD")) } as ImpactResponse
            assertEquals(listOf("shop/orders/OrderBook.kt" to listOf("OrderBook.total")), inside.changed.map { it.path to it.functions })
            assertEquals(listOf("shop/web/Server.kt"), inside.affected.map { it.path })
        }
    }

    @Test
    fun `inspect answers each section of a file and a folder`() {
        for (section in listOf("summary", "what", "where", "inside", "built", "references")) {
            val file = run<InspectResponse>("inspect", BOOK, section)
            assertTrue(file.summary != null || file.sections.isNotEmpty(), section)
        }
        assertTrue(run<InspectResponse>("inspect", "app/", "parts").sections.isNotEmpty())
        assertFailsWith<WorkspaceException> { run<InspectResponse>("inspect", BOOK, "people") }
    }

    @Test
    fun `focus marks the parts of the page that answer`() {
        val focus = assertNotNull(run<InspectFocusResponse?>("focus", BOOK, "who calls the order book"))
        assertTrue(focus.sections.any { it.marks.isNotEmpty() })
        assertFailsWith<WorkspaceException> { run<InspectFocusResponse?>("focus", BOOK, " ") }
    }

    @Test
    fun `a focus answer is kept on disk for the next run, which needs no server`() {
        val asked = run<InspectFocusResponse?>("focus", BOOK, "how is the total computed")
        val gone = start(0).also { it.stop(0) }
        Codemap(folder, models(gone.address.port), dir.resolve("data")).use { next ->
            assertEquals(asked, runBlocking { next.run("focus", listOf(BOOK, "how is the total computed")) })
        }
    }

    @Test
    fun `summarize writes a file's summary and refuses a file not on the map`() {
        val summary = assertNotNull(run<InspectResponse>("summarize", BOOK).summary)
        assertTrue(summary.sections.isNotEmpty())
        assertEquals(404, assertFailsWith<WorkspaceException> { run<InspectResponse>("summarize", "nope.kt") }.status)
    }

    @Test
    fun `topics of a folder are suggested by the model`() {
        assertTrue(run<List<ScopeTopic>>("topics", "app/").any { it.source == "model" })
    }

    @Test
    fun `start here reads the README first`() {
        assertEquals("README.md", run<StartHereResponse>("start").readingPath.first().file)
    }

    @Test
    fun `knowledge is built into entries, one of which is hidden`() {
        explained
        val entries = run<StartHereResponse>("knowledge").entries.map { it.id }
        assertTrue(entries.isNotEmpty())
        assertEquals(entries - entries.first(), run<StartHereResponse>("hide-entry", entries.first()).entries.map { it.id })
        assertEquals(404, assertFailsWith<WorkspaceException> { run<StartHereResponse>("hide-entry", "nope") }.status)
    }

    @Test
    fun `the overview is read by part, with its patterns, people and guides`() {
        assertEquals("ready", run<OverviewResponse>("explain-overview", "architecture").parts.getValue("architecture").state)
        assertContains(run<List<OverviewPattern>>("patterns").map { it.id }, "data-transfer-object")
        assertEquals(2, assertNotNull(run<OverviewPeople?>("people")).overallAuthors)
        assertContains(assertNotNull(run<String?>("guide", "AGENTS.md")), "pricing/rules.py")
    }

    @Test
    fun `the health chat's tools are called by name`() {
        assertContains(run<ToolResult>("tool", "read_health").text, "Code health")
        assertEquals("kept", run<ToolResult>("tool", "remember_input", """{"text":"Deploys go through Argo."}""").spoken)
        val card = run<ToolResult>("tool", "rule_health_card", """{"card":"codeowners@.","verdict":"not-applicable"}""")
        assertContains(card.text, "not-applicable")
        assertEquals("1 kept", run<ToolResult>("tool", "record_scan_verdicts", """{"verdicts":[{"card":"measure:secrets","verdict":"confirmed"}]}""").spoken)
        assertContains(run<ToolResult>("tool", "refresh_health").text, "of 100")
        assertFailsWith<ToolFailure> { run<ToolResult>("tool", "read_health", """{"card":"nope"}""") }
    }

    @Test
    fun `map facts tell the chat the layers, a file's role and a path`() {
        assertContains(run<String>("architecture"), "Where to start reading: $SERVER")
        assertContains(assertNotNull(run<String?>("file-role", BOOK)), "Called from 2 files: $SERVER (2)")
        // The Python call crosses into another module by the name it imports.
        assertContains(run<String>("fact-path", "tools/seed.py", "pricing/rules.py"), "1 step")
    }

    @Test
    fun `file views read the folder's own files`() {
        assertEquals(listOf("db"), run<ComposePicture>("compose", "docker-compose.yml").services.first().dependsOn.map { it.service })
        assertEquals(listOf("app:8080"), run<NginxPicture>("nginx", "deploy/nginx.conf").upstreams.single().servers)
        assertEquals(listOf("tools/seed.py"), run<ConfigPicture>("config", ".env").keys.first().readers.map { it.file })
        assertEquals("requests", run<DependencyPicture>("dependencies", "requirements.txt").groups.single().items.single().name)
        assertEquals("*.db", run<GitignorePicture>("gitignore", ".gitignore").rules.single().pattern)
    }

    @Test
    fun `the README check knows the Makefile's targets`() {
        val report = run<ReadmeVerifier.Report>("readme", """{"path":"README.md","claims":[{"line":3,"command":"make build\nmake deploy"}]}""")
        assertEquals(listOf(5), report.findings.map { it.line })
    }

    @Test
    fun `a diagram is fixed by the model`() {
        val fixed = run<DiagramFixed>("fix-diagram", """{"source":"flowchart LR\n  S[Server (HTTP)] --> B","error":"Parse error on line 2","context":"README.md"}""")
        assertContains(fixed.source, "S[\"Server (HTTP)\"]")
    }

    private companion object {
        /** The stand-in model, served on [port]. */
        fun models(port: Int) = AiModels(AiSettings("openai", "stand-in", null, true), "http://127.0.0.1:$port/v1", null)

        const val SERVER = "app/shop/web/Server.kt"
        const val BOOK = "app/shop/orders/OrderBook.kt"
        const val TAX = "app/shop/orders/Tax.kt"

        /** A shop in Kotlin and Python with its build, container and docs files, in two commits by two people. */
        fun sample(folder: Path): Path {
            fun write(path: String, text: String) = folder.resolve(path).also { it.parent.createDirectories() }.writeText(text.trimIndent() + "\n")
            write("README.md", "# Shop\n\n```\nmake build\nmake deploy\n```")
            write("AGENTS.md", "Keep prices in `pricing/rules.py`.")
            write("Makefile", ".PHONY: build test\n\n## Builds the server\nbuild:\n\tcd app && gradle build\n\ntest:\n\tpython3 -m pytest pricing")
            write("docker-compose.yml", "services:\n  app:\n    build: .\n    depends_on: [db]\n  db:\n    image: postgres:16")
            write("deploy/nginx.conf", "upstream shop {\n    server app:8080;\n}\nserver {\n    listen 80;\n    location / {\n        proxy_pass http://shop;\n    }\n}")
            write(".env", "DATABASE_URL=postgres://db/shop")
            write(".gitignore", "*.db")
            write("requirements.txt", "requests==2.32.3")
            write(SERVER, """
                package shop.web

                import shop.orders.OrderBook

                class Server(private val book: OrderBook) {
                    fun handle(id: String): String {
                        val order = book.add(OrderRequest(id, 2).toOrder())
                        return OrderResponse(order.id, book.total(order)).text()
                    }
                }

                fun main() {
                    println(Server(OrderBook()).handle("42"))
                }
            """)
            write("app/shop/web/Messages.kt", """
                package shop.web

                import shop.orders.Order

                data class OrderRequest(val id: String, val quantity: Int) {
                    fun toOrder(): Order = Order(id, quantity, 9.5)
                }

                data class OrderResponse(val id: String, val total: Double) {
                    fun text(): String = "placed ${'$'}id for ${'$'}total"
                }
            """)
            write(BOOK, """
                package shop.orders

                data class Order(val id: String, val quantity: Int, val price: Double)

                class OrderBook {
                    private val orders = mutableListOf<Order>()

                    fun add(order: Order): Order {
                        orders += order
                        return order
                    }

                    fun total(order: Order): Double = order.quantity * order.price
                }
            """)
            write(TAX, "package shop.orders\n\nobject Tax {\n    fun gross(net: Double): Double = net * 1.2\n}")
            write("pricing/rules.py", "def discounted(price):\n    return round(price * 0.9, 2)")
            write("pricing/pyproject.toml", "[project]\nname = \"pricing\"")
            write("tools/seed.py", "import os\nfrom pricing.rules import discounted\n\n\ndef seed():\n    print(os.environ.get(\"DATABASE_URL\"), discounted(3.0))")
            Git.init().setDirectory(folder.toFile()).setInitialBranch("main").call().use { git ->
                git.add().addFilepattern(".").call()
                git.commit().setMessage("Shop").setAuthor(PersonIdent("Ann", "ann@shop.test")).setCommitter(PersonIdent("Ann", "ann@shop.test")).call()
                write(BOOK, Files.readString(folder.resolve(BOOK)).replace("order.quantity * order.price", "Tax.gross(order.quantity * order.price)"))
                write("pricing/rules.py", "def discounted(price):\n    return round(price * 0.85, 2)")
                git.add().addFilepattern(".").call()
                git.commit().setMessage("Gross totals").setAuthor(PersonIdent("Bob", "bob@shop.test")).setCommitter(PersonIdent("Bob", "bob@shop.test")).call()
            }
            return folder
        }
    }
}
