package com.altatix.projectmodel.maven

import java.io.StringReader
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.Locator
import org.xml.sax.helpers.DefaultHandler

/** Reads `pom.xml` files, each through [read] (null when a file can't be read), with the lines things are written on. */
class MavenPoms(private val read: (String) -> String?) {
    /** The POM at [path]; null when it can't be read or isn't XML. */
    fun pom(path: String): Pom? {
        val text = read(path) ?: return null
        val handler = Reader()
        return runCatching {
            FACTORY.newSAXParser().parse(InputSource(StringReader(text)), handler)
            Pom(handler.mentioned, handler.dependencies, handler.packaging, handler.mainClassLine, handler.sections)
        }.getOrNull()
    }

    /**
     * What one POM says: the plugins and dependencies it [mentioned], the project's own [dependencies]
     * (those of `<project>`'s or a `<profile>`'s `<dependencies>`, not a plugin's nor `<dependencyManagement>`'s),
     * its `<packaging>`, the line of a `<mainClass>`, and which top-level [sections] it has (`scm`, `licenses`, …).
     */
    class Pom(
        val mentioned: List<Mentioned>,
        val dependencies: List<Mentioned>,
        val packaging: String?,
        val mainClassLine: Int?,
        val sections: Set<String>,
    )

    /**
     * A plugin or dependency: its [artifactId], its [name] `groupId:artifactId`, the line of its `<artifactId>`,
     * and its `<version>` and `<scope>`.
     */
    class Mentioned(val artifactId: String, val name: String, val line: Int?, val version: String?, val scope: String?)

    /** Collects a POM's facts while SAX walks it, element path by element path. */
    private class Reader : DefaultHandler() {
        val mentioned = ArrayList<Mentioned>()
        val dependencies = ArrayList<Mentioned>()
        var packaging: String? = null
        var mainClassLine: Int? = null
        val sections = LinkedHashSet<String>()
        private val path = ArrayList<String>()
        private val text = StringBuilder()
        private var locator: Locator? = null
        /** The plugins and dependencies open around the current element (a plugin's own dependencies nest). */
        private val items = ArrayList<Item>()

        override fun setDocumentLocator(locator: Locator) {
            this.locator = locator
        }

        override fun startElement(uri: String?, localName: String?, qName: String, attributes: Attributes?) {
            path += qName
            text.setLength(0)
            if (path.size == 2 && path[0] == "project") sections += qName
            if (qName == "mainClass" && mainClassLine == null) mainClassLine = locator?.lineNumber
            if (qName == "plugin" || qName == "dependency") items += Item()
        }

        override fun characters(ch: CharArray, start: Int, length: Int) {
            text.append(ch, start, length)
        }

        override fun endElement(uri: String?, localName: String?, qName: String) {
            val value = text.toString().trim()
            val parent = path.getOrNull(path.size - 2)
            when {
                path.size == 2 && qName == "packaging" -> packaging = value
                parent == "plugin" || parent == "dependency" -> when (qName) {
                    "groupId" -> items.last().group = value
                    "artifactId" -> { items.last().artifact = value; items.last().line = locator?.lineNumber }
                    "version" -> items.last().version = value
                    "scope" -> items.last().scope = value
                }
                qName == "plugin" || qName == "dependency" -> {
                    val item = items.removeAt(items.size - 1)
                    // A plugin without a groupId is one of Maven's own.
                    val owner = item.group ?: if (qName == "plugin") "org.apache.maven.plugins" else ""
                    item.artifact?.let { artifact ->
                        val named = Mentioned(artifact, if (owner == "") artifact else "$owner:$artifact", item.line, item.version, item.scope)
                        mentioned += named
                        if (path.dropLast(1) in OWN) dependencies += named
                    }
                }
            }
            path.removeAt(path.size - 1)
            text.setLength(0)
        }
    }

    /** One `<plugin>` or `<dependency>` being read. */
    private class Item {
        var group: String? = null
        var artifact: String? = null
        var line: Int? = null
        var version: String? = null
        var scope: String? = null
    }

    private companion object {
        val FACTORY: SAXParserFactory = SAXParserFactory.newInstance().apply {
            setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
        }

        /** The element paths that hold the project's own `<dependency>` entries: `<project>`'s and a profile's `<dependencies>`. */
        val OWN = setOf(listOf("project", "dependencies"), listOf("project", "profiles", "profile", "dependencies"))
    }
}
