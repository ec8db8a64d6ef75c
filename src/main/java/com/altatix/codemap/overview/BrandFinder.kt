/*
 * Picks branding for a repository from its file paths: a display name and tagline, a light and
 * dark icon, a social cover, a favicon and up to six screenshots, plus an icon and cover per app.
 * Every lookup runs over `shown`, the paths that survive the SKIPPED filter. File contents are
 * fetched only through `read`, and only for web index pages and the top-level README; a failed
 * read counts as empty text. find() settles the icon, dark icon, cover and favicon first, then
 * hands them to screens() so none is reused as a screenshot.
 */
package com.altatix.codemap.overview

import com.altatix.client.response.OverviewApp
import com.altatix.client.response.OverviewBrand
import com.altatix.codemap.overview.parse.HtmlText

class BrandFinder(
    private val files: List<String>,
    private val apps: List<OverviewApp>,
    private val read: (String) -> String,
) {
    /**
     * A path is dropped when any segment equals a SKIPPED entry exactly and case-sensitively, so
     * "web/build/a.png" goes but "web/builds/a.png" stays.
     */
    private val shown: List<String> = files.filter { p -> p.split('/').none { it in SKIPPED } }

    /**
     * Lowercased so every name test below ignores case.
     */
    internal fun name(path: String): String = path.substringAfterLast('/').lowercase()

    fun find(): OverviewBrand {
        val (name, tagline) = title()
        // Shortest path wins; among equal lengths the larger size number wins, e.g.
        // "AppIcon.appiconset/i-512.png" before "AppIcon.appiconset/i-180.png".
        val appIcons = shown.filter { "AppIcon" in it && ".appiconset/" in it && image(it) }
            .sortedWith(compareBy<String> { it.length }.thenByDescending { sizeOf(name(it)) })
        // Falls back from a light app icon to an apple-touch icon, then to the shortest logo-like
        // image inside a web app.
        val primary = appIcons.firstOrNull { "dark" !in name(it) && "tinted" !in name(it) }
            ?: shown.firstOrNull { name(it).startsWith("apple-touch-icon") }
            ?: shown.filter { logo(name(it)) && image(it) && inWebApp(it) }.minByOrNull { it.length }
        // A dark icon comes only from the app icon set, never from the fallbacks.
        val dark = appIcons.firstOrNull { "dark" in name(it) }
        val cover = shown.firstOrNull { name(it).let { n -> COVERS.any { n.startsWith(it) } } && image(it) }
        // Ties keep `shown` order, so the first web-app favicon wins, else the first of any.
        val favicon = shown.filter { name(it).startsWith("favicon") && (it.endsWith(".svg") || it.endsWith(".png")) }
            .minByOrNull { if (inWebApp(it)) 0 else 1 }
        return OverviewBrand(
            name = name,
            tagline = tagline,
            icon = primary,
            iconDark = dark,
            cover = cover,
            favicon = favicon,
            screens = screens(setOfNotNull(primary, dark, cover, favicon)),
        )
    }

    /** Per app: its own icon and cover. */
    fun apps(): Map<String, Pair<String?, String?>> = apps.associate { app ->
        val mine = shown.filter { app.path.isNotEmpty() && it.startsWith("${app.path}/") }
        // Unlike find(), this needs no "AppIcon" in the path, and dark or tinted icons are removed
        // before sorting.
        val appIcons = mine.filter { ".appiconset/" in it && image(it) && "dark" !in name(it) && "tinted" !in name(it) }
            .sortedWith(compareBy<String> { it.length }.thenByDescending { sizeOf(name(it)) })
        // A named logo goes before a favicon.
        val icon = appIcons.firstOrNull()
            ?: mine.firstOrNull { name(it).startsWith("apple-touch-icon") }
            ?: mine.filter { logo(name(it)) && image(it) && "/node_modules/" !in it }.minByOrNull { it.length }
            ?: mine.filter { name(it).startsWith("favicon") && (it.endsWith(".svg") || it.endsWith(".png")) }
                .minByOrNull { it.length }
        // Only files under this app's own path count; an app with an empty path gets neither icon
        // nor cover.
        val cover = mine.firstOrNull { name(it).let { n -> COVERS.any { n.startsWith(it) } } && image(it) }
        app.id to (icon to cover)
    }

    /**
     * Order sets priority: screenshots, README images, design mockups, then landing visuals;
     * distinct() keeps first occurrences before `taken` is removed and the list is cut to
     * MAX_SCREENS.
     */
    private fun screens(taken: Set<String>): List<String> {
        // Images embedded in the top-level README.
        val embedded = shown.firstOrNull { !it.contains('/') && name(it).startsWith("readme") }
            ?.let { runCatching { read(it) }.getOrDefault("") }
            ?.let { HtmlText.images(it).map { src -> src.removePrefix("./") } }
            ?.filter { it in shown && image(it) }
            .orEmpty()
        // Matches anywhere in the file name, so "demo-logo.png" also counts.
        val shots = shown.filter { image(it) && SCREENS.any { s -> s in name(it) } }
        // An HTML file counts when any parent directory, not the file name, is a design directory.
        val mockups = shown.filter { it.endsWith(".html") && it.split('/').dropLast(1)
            .any { d -> d.lowercase() in DESIGN_DIRS } }
        // Landing-page images under a web app's public/ folder, minus logos and icons.
        val visuals = shown.filter { path ->
            image(path) && inWebApp(path) &&
                LANDING.any { it in path.lowercase() } && "/public/" in path &&
                path.substringBeforeLast('/').substringAfterLast('/').lowercase() !in
                    setOf("logos", "icons", "integrations", "favicons") &&
                !logo(name(path)) && !name(path).startsWith("favicon")
        }
        return (shots + embedded + mockups + visuals).distinct().filter { it !in taken }.take(MAX_SCREENS)
    }

    private fun inWebApp(path: String): Boolean = apps.any { it.kind == "web" && path.startsWith("${it.path}/") }

    private fun title(): Pair<String?, String?> {
        // Pages are tried in app-path order, and only index.html files present in `shown` are
        // used.
        val pages = apps.filter { it.kind == "web" }.sortedBy { it.path }
            .mapNotNull { "${it.path}/index.html".takeIf { p -> p in shown } }
        for (page in pages) {
            // A page with no title, or one that cannot be read, moves on to the next page.
            val t = HtmlText.title(runCatching { read(page) }.getOrDefault("")) ?: continue
            // The earliest separator after position 0 splits the title: "Acme · Notes - beta"
            // gives "Acme" and "Notes - beta".
            val split = SEPARATORS.mapNotNull { sep -> t.indexOf(sep).takeIf { it > 0 }?.let { it to sep } }
                .minByOrNull { it.first }
                ?: return t to null
            // A separator at the very end leaves an empty tagline, returned as null.
            return t.substring(0, split.first).trim() to t.substring(split.first + split.second.length).trim().ifEmpty { null }
        }
        // The README fallback takes the first "# " heading as the name and never yields a tagline.
        val readme = shown.firstOrNull { !it.contains('/') && name(it).startsWith("readme") } ?: return null to null
        return runCatching { read(readme) }.getOrDefault("").lines()
            .firstOrNull { it.startsWith("# ") }?.removePrefix("# ")?.trim() to null
    }

    companion object {
        private const val MAX_SCREENS = 6

        private val SKIPPED = setOf("node_modules", "build", "dist", ".git", "test-fixtures",
            "test-data", "testdata", "fixtures", ".claude", "Pods", "vendor", "coverage")
        private val IMAGES = setOf("png", "jpg", "jpeg", "webp", "gif", "svg")
        private val COVERS = listOf("og-image", "og_image", "ogimage", "social", "opengraph", "twitter-card", "twitter_card")
        private val SCREENS = listOf("screenshot", "screen-", "screen_", "screen.", "screens.", "preview", "mockup", "demo")
        internal val LANDING = listOf("landing", "marketing", "website", "www", "homepage", "site")
        private val DESIGN_DIRS = setOf("design", "designs", "mockups", "prototypes", "screens")
        private val SEPARATORS = listOf(" · ", " | ", " — ", " – ", " - ")

        /**
         * A path with no dot has an empty extension and is not an image.
         */
        private fun image(path: String): Boolean = path.substringAfterLast('.', "").lowercase() in IMAGES
        private fun logo(name: String): Boolean =
            "logo" in name || "-mark." in name || name.startsWith("mark.") || "brand" in name

        /**
         * Returns the first run of three or four digits: "i-60@3x-1024.png" skips "60" and "3" and
         * returns 1024; with no such run it returns 0.
         */
        internal fun sizeOf(name: String): Int {
            var at = 0
            while (at < name.length) {
                if (!name[at].isDigit()) {
                    at++
                    continue
                }
                val end = (at until name.length).firstOrNull { !name[it].isDigit() } ?: name.length
                if (end - at in 3..4) return name.substring(at, end).toInt()
                at = end
            }
            return 0
        }
    }
}
