package com.altatix.codemap.overview

import kotlin.test.Test
import kotlin.test.assertEquals

class WorkflowReaderTest {
    private val files = mapOf(
        ".github/workflows/ci.yml" to """
            name: CI
            on:
              pull_request:
              push:
                branches: [main]
            jobs:
              test:
                runs-on: ubuntu-latest
                steps:
                  - uses: actions/checkout@v4
                  - uses: actions/setup-node@v4
                  - run: npm ci
                  - run: npm test
              deploy:
                needs: test
                uses: ./.github/workflows/deploy.yml
                with:
                  environment: production
        """.trimIndent(),
        ".github/workflows/deploy.yml" to """
            name: Deploy
            on:
              workflow_call:
                inputs:
                  environment:
                    type: string
            jobs:
              ship:
                environment: ${'$'}{{ inputs.environment }}
                runs-on: ubuntu-latest
                steps:
                  - run: kubectl apply -f k8s/
        """.trimIndent(),
    )

    @Test
    fun `a GitHub workflow's steps are tagged, and a called workflow deploys where its caller hands it`() {
        val workflows = WorkflowReader(files.keys.toList()) { files.getValue(it) }.read().associateBy { it.name }
        val ci = workflows.getValue("CI")
        val deploy = workflows.getValue("Deploy")

        assertEquals(listOf("pull request", "push to main"), ci.triggers)
        assertEquals(listOf("node", "tests"), ci.jobs.single { it.id == "test" }.steps.map { it.id })
        assertEquals(".github/workflows/deploy.yml", ci.jobs.single { it.id == "deploy" }.calls)
        assertEquals(listOf("called by another workflow"), deploy.triggers)
        assertEquals("production", deploy.jobs.single().environment)
        assertEquals(listOf(ci.id), deploy.startedBy)
        assertEquals("deploy", deploy.stage)
    }
}
