/*
 * Tests the project-model readers on small inline texts: a Gradle Kotlin script with its version
 * catalog, TOML entry positions, and line-based readers for go.mod, requirements, properties and
 * JSON. Every expected line number is 1-based within its text.
 */
package com.altatix.projectmodel

import com.altatix.projectmodel.go.GoMod
import com.altatix.projectmodel.gradle.GradleScripts
import com.altatix.projectmodel.gradle.GradleVersionCatalog
import com.altatix.projectmodel.python.Requirements
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class ProjectModelTest {
    @Test
    fun `gradle script and catalog`() {
        val script = GradleScripts.parse(
            "build.gradle.kts",
            """
            plugins {
                alias(libs.plugins.kotlin.jvm)
                id("org.springframework.boot") version "3.3.0" // { not a block
                `maven-publish`
                alias(libs.plugins.android.application) apply false
            }
            subprojects {
                apply(plugin = "java-library")
                dependencies { implementation("org.slf4j:slf4j-api:2.0.9") }
            }
            dependencies {
                implementation(libs.jackson.core)
                testImplementation(platform(libs.junit.bom))
                api("com.google.guava:guava:33.0") { exclude(group = "x") }
            }
            application { mainClass.set("app.MainKt") }
            """.trimIndent(),
        )
        assertEquals(listOf("kotlin.jvm:true:2", "org.springframework.boot:false:3", "maven-publish:false:4"), script.plugins.map { "${it.id}:${it.alias}:${it.line}" })
        // Plugins and dependencies inside subprojects go to forChildren and childDependencies, not
        // to the script's own lists.
        assertEquals(listOf("java-library"), script.forChildren.map { it.id })
        assertEquals(listOf("org.slf4j:slf4j-api:2.0.9"), script.childDependencies.map { it.coordinate })
        // Each dependency shows its coordinate, else its catalog accessor, else its unread text.
        assertEquals(
            listOf("implementation libs.jackson.core 12", "testImplementation platform(libs.junit.bom) 13", "api com.google.guava:guava:33.0 14"),
            script.dependencies.map { "${it.configuration} ${it.coordinate ?: it.accessor ?: it.unread} ${it.line}" },
        )
        // mainClass holds the line of the application block, 16, not the class name.
        assertEquals(16, script.mainClass)
        val catalog = "[libraries]\njackson-core = { module = \"tools.jackson.core:jackson-core\", version = \"3\" }\n[plugins]\nkotlin-jvm = { id = \"org.jetbrains.kotlin.jvm\", version = \"2\" }\n"
        // The catalog maps kotlin-jvm to that plugin id, so the script's kotlin.jvm alias is found
        // by the id.
        assertEquals("kotlin.jvm", script.plugin("org.jetbrains.kotlin.jvm", GradleVersionCatalog.plugins(catalog))?.id)
        assertEquals("tools.jackson.core:jackson-core", GradleVersionCatalog.librariesOrEmpty(catalog)["jackson-core"]?.module)
    }

    @Test
    fun `toml positions`() {
        val tree = TomlTree.parse("title = \"x\" # note\n\n[dependencies]\nserde = { version = \"1\",\n  features = [\"derive\"] }\ntokio.workspace = true\n\n[dependencies.clap]\nversion = \"4\"\n")!!
        assertEquals(listOf(1, 4, 6, 9), tree.entries.map { it.line })
        assertEquals("{ version = \"1\",\n  features = [\"derive\"] }", tree.entries[1].value)
        assertEquals(6, tree.lineOf(listOf("dependencies"), "tokio"))
        assertEquals(8, tree.lineOf(listOf("dependencies"), "clap"))
        assertNull(TomlTree.parse("a = = 1"))
    }

    @Test
    fun `line readers`() {
        val mod = GoMod("module m\n\ngo 1.22\nrequire github.com/a/b v1.0.0 // indirect\nrequire (\n\tgolang.org/x/y v0.1.0\n)\n")
        // The // indirect comment is dropped, and the block form reports the line of the path
        // inside it.
        assertEquals(listOf(listOf("github.com/a/b", "v1.0.0") to 4, listOf("golang.org/x/y", "v0.1.0") to 6), mod.all("require").map { it.words to it.line })
        // Extras, version and marker are cut from the name, and the -r include line yields no
        // requirement.
        assertEquals(listOf("Django" to 2, "requests" to 4), Requirements.parse("# pinned\nDjango[argon2]>=5 ; python_version<\"3.12\"\n-r base.txt\nrequests\n").map { it.name to it.line })
        assertNull(Requirements.of("name = \"x\""))
        assertEquals(listOf("a.b" to 2, "c d" to 4, "e" to 5), PropertiesFile.keys("# c\na.b=1\\\n  continued\nc\\ d:2\ne 3\n"))
        assertEquals(4, JsonLines.lineOf("{\n  \"name\": \"x\", \"files\": [{\"dev\": 1}],\n  \"scripts\": {\n    \"dev\": \"vite\"\n  }\n}", listOf("scripts", "dev")))
    }
}
