/*
 * Tests that WorkflowReader turns a declarative Jenkinsfile into one workflow whose jobs are its
 * stages.
 */
package com.altatix.codemap.overview.pipeline

import com.altatix.codemap.overview.WorkflowReader
import kotlin.test.Test
import kotlin.test.assertEquals

class JenkinsTest {
    @Test
    fun `a Jenkinsfile's stages become jobs, with their steps, triggers and environment`() {
        val jenkinsfile = """
            pipeline {
                agent any
                triggers { pollSCM('H/5 * * * *') }
                environment { DEPLOY_ENV = 'production' }
                stages {
                    stage('Build') {
                        steps {
                            checkout scm
                            sh 'npm ci'
                            sh(script: 'npm test', returnStdout: true)
                        }
                    }
                    stage('Deploy') {
                        when { branch 'main' }
                        steps { sh 'kubectl apply -f k8s/' }
                    }
                }
            }
        """.trimIndent()

        // package.json is handed in as {} so that only the Jenkinsfile yields a workflow, as
        // single() requires.
        val workflow = WorkflowReader(listOf("Jenkinsfile", "package.json")) { if (it == "Jenkinsfile") jenkinsfile else "{}" }.read().single()

        // pollSCM counts as push, and the Deploy stage's when branch 'main' adds push to main.
        assertEquals(listOf("push", "push to main"), workflow.triggers)
        // Stages run in order, so Deploy needs Build while Build needs nothing; the environment
        // value production is expected to come out as prod.
        assertEquals(listOf("Build" to emptyList(), "Deploy" to listOf("Build")), workflow.jobs.map { it.id to it.needs })
        assertEquals("prod", workflow.jobs.single { it.id == "Deploy" }.environment)
    }
}
