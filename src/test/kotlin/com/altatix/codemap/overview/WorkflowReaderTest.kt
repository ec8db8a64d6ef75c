/*
 * Tests WorkflowReader over in-memory files: the reader takes the path list plus a lambda that
 * returns each file's text, and read() yields one workflow per pipeline file with its triggers,
 * jobs, tagged steps and links to other workflows. The cases cover a GitHub workflow calling
 * another one, CircleCI and GitLab files with a child pipeline, and a step whose script launches
 * npm test.
 */
package com.altatix.codemap.overview

import kotlin.test.Test
import kotlin.test.assertEquals

class WorkflowReaderTest {
    /**
     * ${'$'} puts a literal $ into the raw string, so deploy.yml holds the expression ${{
     * inputs.environment }}.
     */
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

        // A push limited to branches [main] becomes push to main; checkout and npm ci yield no
        // step id, only setup-node and npm test do.
        assertEquals(listOf("pull request", "push to main"), ci.triggers)
        assertEquals(listOf("node", "tests"), ci.jobs.single { it.id == "test" }.steps.map { it.id })
        // The local ./ prefix is dropped from the called path, so it matches the deploy file's own
        // key.
        assertEquals(".github/workflows/deploy.yml", ci.jobs.single { it.id == "deploy" }.calls)
        assertEquals(listOf("called by another workflow"), deploy.triggers)
        // The environment comes from the caller's with: production, not from the unresolved
        // expression in deploy.yml; startedBy links back to CI by its id.
        assertEquals("production", deploy.jobs.single().environment)
        assertEquals(listOf(ci.id), deploy.startedBy)
        assertEquals("deploy", deploy.stage)
    }

    @Test
    fun `triggers and set-up come from the pipeline's own file, not a tags-only job or a child pipeline`() {
        val files = mapOf(
            ".circleci/config.yml" to """
                version: 2.1
                jobs:
                  release:
                    steps:
                      - run: npm publish
                workflows:
                  release:
                    jobs:
                      - release:
                          filters:
                            branches:
                              ignore: /.*/
                            tags:
                              only: /^v.*/
            """.trimIndent(),
            ".gitlab-ci.yml" to "deploy:\n  script: echo deploy\ndocs:\n  trigger:\n    include: ci/docs.yml\n",
            "ci/docs.yml" to "workflow:\n  rules:\n    - if: ${'$'}CI_PIPELINE_SOURCE == \"schedule\"\n" +
                "default:\n  before_script: pip install mkdocs\nbuild:\n  script: mkdocs build\n",
        )
        val workflows = WorkflowReader(files.keys.toList()) { files.getValue(it) }.read().associateBy { it.file }
        val gitlab = workflows.getValue(".gitlab-ci.yml")

        // The CircleCI release job ignores every branch and runs only on v tags, so its one
        // trigger names the tag filter.
        assertEquals(listOf("tag /^v.*/"), workflows.getValue(".circleci/config.yml").triggers)
        // The schedule rule and the default before_script live in the child ci/docs.yml, so the
        // root file keeps the plain push trigger, and its deploy job, which only runs echo, gets
        // no tagged steps.
        assertEquals(listOf("push"), gitlab.triggers)
        assertEquals(emptyList<String>(), gitlab.jobs.single { it.id == "deploy" }.steps.map { it.id })
    }

    @Test
    fun `a script's launch keeps each word of its argument list whole`() {
        val files = mapOf(
            ".github/workflows/ci.yml" to "name: CI\non: [push]\njobs:\n  test:\n    runs-on: ubuntu-latest\n    steps:\n      - run: node scripts/ci.js\n",
            "scripts/ci.js" to "require('child_process').spawnSync('sh', ['-c', 'npm test'])\n",
        )
        val ci = WorkflowReader(files.keys.toList()) { files.getValue(it) }.read().single()

        // The step runs node scripts/ci.js, whose spawnSync hands 'npm test' to sh -c; the reader
        // follows into the script, and that list element must stay one word to be tagged tests.
        assertEquals(listOf("tests"), ci.jobs.single().steps.map { it.id })
    }
}
