package com.altatix.codemap.health.probe.jvm

import com.altatix.client.response.HealthEvidence
import com.altatix.codemap.health.Ecosystem
import com.altatix.codemap.health.ProjectFiles
import com.altatix.codemap.overview.Archetypes
import com.altatix.codemap.overview.fact.ReadFolder
import kotlin.test.Test
import kotlin.test.assertEquals

class MavenProbeTest {
    @Test
    fun `a pom's plugins for the health probe and its shape for the overview`() {
        val pom = """
            <project>
              <artifactId>app</artifactId>
              <build><plugins>
                <plugin>
                  <groupId>org.jacoco</groupId>
                  <artifactId>jacoco-maven-plugin</artifactId>
                </plugin>
                <plugin>
                  <artifactId>maven-jar-plugin</artifactId>
                  <configuration><archive><manifest><mainClass>app.Main</mainClass></manifest></archive></configuration>
                  <dependencies><dependency><groupId>org.ow2.asm</groupId><artifactId>asm</artifactId></dependency></dependencies>
                </plugin>
              </plugins></build>
            </project>
        """.trimIndent()
        // Both poms sit in one folder reader so the probe can walk from the core module up to the
        // parent pom.
        val files = mapOf("pom.xml" to pom, "core/pom.xml" to "<project><artifactId>core</artifactId></project>")
        val core = ProjectFiles(
            "core", "core", "core", Ecosystem.JAVA, 10, "library", emptySet(), emptySet(),
            ReadFolder(files.keys.toList()) { files.getValue(it) }, emptyList(),
        )

        // Found in the parent pom along the chain; a plugin without a groupId is one of Maven's own.
        assertEquals(HealthEvidence("pom.xml", 6, "`org.jacoco:jacoco-maven-plugin`"), MavenProbe(setOf("org.jacoco:"), "coverage").find(core))
        assertEquals(9, MavenProbe(setOf("org.apache.maven.plugins:maven-jar"), "jar").find(core)?.line)
        // asm is a dependency inside a plugin, not a plugin, so it never matches.
        assertEquals(null, MavenProbe(setOf("org.apache.maven.plugins:asm"), "none").find(core))
        // The jar manifest's mainClass is what makes this pom an application.
        assertEquals("Maven · application", Archetypes.maven("pom.xml", pom).label)
    }
}
