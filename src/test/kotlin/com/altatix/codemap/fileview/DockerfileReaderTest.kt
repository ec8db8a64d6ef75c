package com.altatix.codemap.fileview

import com.altatix.client.fileview.FileFinding
import kotlin.test.Test
import kotlin.test.assertEquals

class DockerfileReaderTest {
    @Test
    fun `reads stages, what they copy and expose, and sources that are missing`() {
        val dockerfile = """
            FROM node:20 AS build
            COPY package.json src/ ./
            RUN npm ci
            FROM nginx:1.27
            COPY --from=build /app/dist /usr/share/nginx/html
            COPY missing.conf /etc/nginx/conf.d/
            EXPOSE 80 443
            CMD ["nginx", "-g", "daemon off;"]
        """.trimIndent()
        val reader = DockerfileReader(RepoPaths(listOf("package.json", "src/main.ts", "deploy/Dockerfile")))

        val picture = reader.read("deploy/Dockerfile", dockerfile)

        assertEquals(listOf("node:20" to "build", "nginx:1.27" to null), picture.stages.map { it.base to it.name })
        val web = picture.stages[1]
        assertEquals(listOf(0), web.copiesFrom)
        assertEquals(listOf("80", "443"), web.exposes)
        assertEquals("""["nginx", "-g", "daemon off;"]""", web.command)
        assertEquals(
            listOf(FileFinding(6, "copy", "missing.conf", "There is no missing.conf in deploy or the repository's root.")),
            picture.findings,
        )
    }
}
