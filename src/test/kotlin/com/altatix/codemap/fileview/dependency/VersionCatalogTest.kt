package com.altatix.codemap.fileview.dependency

import com.altatix.client.fileview.CodeUse
import com.altatix.codemap.overview.fact.ReadFolder
import kotlin.test.Test
import kotlin.test.assertEquals

class VersionCatalogTest {
    @Test
    fun `catalog aliases at their lines, with the scripts that use them`() {
        val files = mapOf(
            "gradle/libs.versions.toml" to """
                [versions]
                jackson = "3.0.0"

                [libraries]
                jackson-core = { module = "tools.jackson.core:jackson-core",
                    version.ref = "jackson" }
                jackson-core-extra = "a:b:1"
            """.trimIndent(),
            "app/build.gradle.kts" to "dependencies {\n    implementation(libs.jackson.core)\n}\n",
            // A member call on the accessor is a use of that alias.
            "build.gradle.kts" to "val jackson = libs.versions.jackson.get()\n",
        )
        val folder = ReadFolder(files.keys.toList()) { files.getValue(it) }

        val picture = VersionCatalog(folder).read("gradle/libs.versions.toml", files.getValue("gradle/libs.versions.toml"))

        assertEquals(
            listOf(
                "versions" to listOf("jackson" to 2),
                "libraries" to listOf("jackson-core" to 5, "jackson-core-extra" to 7),
            ),
            picture.groups.map { g -> g.label to g.items.map { it.name to it.line } },
        )
        assertEquals(listOf(CodeUse("app/build.gradle.kts", 2, "implementation(libs.jackson.core)")), picture.groups[1].items[0].uses)
        assertEquals(emptyList(), picture.groups[1].items[1].uses)
        assertEquals(listOf("build.gradle.kts" to 1), picture.groups[0].items[0].uses.map { it.file to it.line })
    }
}
