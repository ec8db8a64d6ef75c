/*
 * Tests TerraformReader.read on top-level blocks: kind, type, start line and string attributes.
 */
package com.altatix.diagram.infra

import kotlin.test.Test
import kotlin.test.assertEquals

class TerraformReaderTest {
    @Test
    fun `top-level blocks with their string attributes`() {
        val blocks = TerraformReader.read(
            "main.tf",
            """
            # "resource" in a comment { 
            module "db" {
              source = "terraform-aws-modules/rds/aws"
              tags = { source = "nested" }
              policy = <<EOF
            resource "not" "a block" {
            EOF
            }
            resource "aws_ecs_cluster" "main" { name = "x" }
            terraform {
              required_version = ">= 1.5"
            }
            """.trimIndent(),
        )
        // The comment and the heredoc's resource line make no block, and the nested tags map's
        // source does not replace the module's own. terraform has an empty type, and the one-line
        // resource block is expected to report no attributes.
        assertEquals(
            listOf("module db 2 {source=terraform-aws-modules/rds/aws}", "resource aws_ecs_cluster 9 {}", "terraform  10 {required_version=>= 1.5}"),
            blocks.map { "${it.kind} ${it.type} ${it.line} ${it.attributes}" },
        )
    }
}
