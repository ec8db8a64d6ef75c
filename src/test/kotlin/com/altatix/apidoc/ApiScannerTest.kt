package com.altatix.apidoc

import kotlin.test.Test
import kotlin.test.assertEquals

class ApiScannerTest {
    @Test
    fun `routes, sockets and entries with their lines`() {
        val scan = ApiScanner().scan(
            listOf(
                ApiSource(
                    "src/PaymentController.java",
                    """
                    @RestController
                    @RequestMapping("/v1/payments")
                    public class PaymentController extends PaymentsGrpc.PaymentsImplBase {
                        @GetMapping("/{id}")
                        public Payment get(@PathVariable String id) { return null; }

                        @RequestMapping(value = "/refund", method = RequestMethod.POST)
                        public void refund() {}

                        @Scheduled(cron = "0 0 * * * *")
                        public void settle() {}
                    }
                    """.trimIndent(),
                ),
                ApiSource(
                    "server/app.js",
                    "const express = require('express')\nconst app = express()\napp.get('/health', (req, res) => res.send('ok'))\nconst wss = new WebSocketServer({ server })\n",
                ),
                ApiSource("web/api.js", "api.get('/users')\n"),
            ),
        )
        assertEquals(
            listOf("GET /v1/payments/{id} Spring 4", "POST /v1/payments/refund Spring 7", "GET /health Express 3"),
            scan.endpoints.map { "${it.method} ${it.path} ${it.framework} ${it.source.startLine}" },
        )
        assertEquals(listOf("server/app.js:4"), scan.sockets.map { "${it.source.file}:${it.source.startLine}" })
        assertEquals(
            listOf("rpc-serves Payments null 3", "scheduled settle 0 0 * * * * 10"),
            scan.entries.map { "${it.kind} ${it.name} ${it.detail} ${it.source.startLine}" },
        )
    }

    @Test
    fun `a bare Controller keeps the RequestMapping base path, and a cobra Use names the bare command`() {
        val scan = ApiScanner().scan(
            listOf(
                ApiSource("src/UserController.java", "@Controller\n@RequestMapping(\"/api\")\npublic class UserController {\n    @GetMapping(\"/users\")\n    public String users() { return null; }\n}\n"),
                ApiSource("cmd/serve.go", "var serveCmd = &cobra.Command{\n\tUse:   \"serve\",\n\tShort: \"Starts the server\",\n}\n"),
            ),
        )
        assertEquals(listOf("GET /api/users"), scan.endpoints.map { "${it.method} ${it.path}" })
        assertEquals(listOf("command serve"), scan.entries.map { "${it.kind} ${it.name}" })
    }
}
