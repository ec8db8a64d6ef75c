package com.altatix.codemap.overview.parse

import org.xml.sax.Attributes
import org.xml.sax.Locator
import org.xml.sax.helpers.DefaultHandler

/** `android:name` on every `<activity>` and `<activity-alias>`, with its line. */
class NativeScreensActivitiesHandlerClosure(
    private val out: ArrayList<Screens.Screen>,
    private val file: String,
) : DefaultHandler() {

    /**
     * Stays null if the parser never supplies a locator; lines then fall back to 1.
     */
    private var locator: Locator? = null

    override fun setDocumentLocator(locator: Locator) { this.locator = locator }

    override fun startElement(uri: String, localName: String, qName: String, attributes: Attributes) {
        if (qName != "activity" && qName != "activity-alias") return
        // Looked up by qualified name, so the prefix must be written exactly "android".
        val value = attributes.getValue("android:name") ?: return
        // A component name is dotted; the screen is the last part of it.
        val simple = value.substringAfterLast('.').takeIf { it.isNotBlank() } ?: return
        out += Screens.Screen(simple, file, locator?.lineNumber ?: 1)
    }
}
