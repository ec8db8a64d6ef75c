/*
 * Guesses a repository's public website domain and fetches readable text from a web page. find
 * picks candidate files by name and path depth, reads each through the caller's function, extracts
 * http/https addresses with hosts, and reduces each to a registrable domain with domainOf. Each
 * domain gets one vote, or five if it comes from a CNAME file. The ranking prefers a domain whose
 * first label equals the normalized product name, then one that contains it, then the one with
 * most votes. read works separately: it fetches a URL and passes the body to HtmlText.
 */
package com.altatix.codemap.overview

import com.altatix.codemap.overview.parse.HtmlText
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.Locale

/**
 * Look for the product's own website in the repo.
 *
 *  We read a few small file kinds, pull out their URLs, and vote by frequency.
 *  A CNAME file names the site itself, so its hosts weigh more.
 */
object Website {
    /** Read and return the readable text of this site, or null if we cannot reach it. */
    fun read(url: String): List<String>? = runCatching {
        // A new client is built on each call, and it follows normal redirects.
        val client =
            HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL)
                .connectTimeout(Duration.ofSeconds(8)).build()
        val request =
            HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(12))
                .header("User-Agent", "Mozilla/5.0 (compatible; wtfcode)").GET().build()
        val response = client.send(request, HttpResponse.BodyHandlers.ofString())
        // A non-2xx status, or a body longer than MAX_PAGE characters, yields null. Exceptions
        // such as a malformed URI or a timeout also become null through runCatching.
        if (response.statusCode() !in 200..299 || response.body().length > MAX_PAGE) return null
        // An empty list of text is also reported as null.
        text(response.body()).takeIf { it.isNotEmpty() }
    }.getOrNull()

    fun text(html: String): List<String> = HtmlText.read(html)

    /** Files worth opening: mostly where a product names itself. */
    private fun naming(path: String): Boolean {
        // The match ignores case, so "CNAME" is found through the lowercase "cname" in NAMED.
        val name = path.substringAfterLast('/').lowercase(Locale.ROOT)
        val stem = name.substringBeforeLast('.')
        // For example, "values.prod.yaml" matches through YAML. "vite.config.ts" has stem
        // "vite.config" and matches. "vite.config.local.ts" matches through the "$it." prefix
        // test.
        return name.startsWith("readme") || name in NAMED || (name.startsWith("values") && name.substringAfterLast('.', "") in YAML) || CONFIGS.any { stem == it || stem.startsWith("$it.") }
    }

    /** Every http/https address mentioned in the text. */
    fun hosts(text: String): List<String> {
        val out = ArrayList<String>()
        // Every occurrence of "http" is checked. One that isn't followed by "://" is skipped by
        // moving four characters ahead.
        var at = text.indexOf("http")
        while (at >= 0) {
            if (text.startsWith("http://", at) || text.startsWith("https://", at)) {
                var end = at
                while (end < text.length && !text[end].isWhitespace() && text[end] !in ENDS) end++
                host(text.substring(at, end).trimEnd('.', ',', ';', ':', '!', '?', '*', '_'))?.let { out.add(it) }
                at = text.indexOf("http", end)
            } else at = text.indexOf("http", at + 4)
        }
        return out
    }

    private fun host(address: String): String? {
        // A URI that fails to parse or has no host gives null.
        val host = runCatching { URI(address).host }.getOrNull()?.lowercase(Locale.ROOT) ?: return null
        val last = host.substringAfterLast('.', "")
        return host.takeIf { last.length >= 2 && last.all { it.isLetter() } && it.all { c -> c.isLetterOrDigit() || c == '.' || c == '-' } }
    }

    /**
     * The product's own domain, inferred by frequency.
     * `product` is the name we read from the README, and a domain whose first label
     * matches it is preferred as its own site.
     */
    fun find(files: List<String>, read: (String) -> String, product: String? = null): String? {
        val counts = HashMap<String, Int>()
        // Only paths with at most four slashes count, and only the first MAX_FILES of them after
        // filtering.
        for (path in files.filter { naming(it) && it.count { c -> c == '/' } <= 4 }.take(MAX_FILES)) {
            // A file that fails to read counts as empty text.
            val text = runCatching { read(path) }.getOrDefault("")
            val cname = path.substringAfterLast('/') == "CNAME"
            val hosts = hosts(text) + if (cname) text.lines().mapNotNull { host("https://${it.trim()}") } else emptyList()
            for (host in hosts) domainOf(host)?.let { counts.merge(it, if (cname) 5 else 1, Int::plus) }
        }
        // The product name is normalized, so "My-App" becomes "myapp".
        val name = product?.lowercase(Locale.ROOT)?.filter { it.isLetterOrDigit() }.orEmpty()
        val best = counts.entries
            .sortedWith(
                compareByDescending<Map.Entry<String, Int>> { name.isNotEmpty() && it.key.substringBefore('.').replace("-", "") == name }
                    .thenByDescending { name.isNotEmpty() && it.key.contains(name) }
                    // then more votes
                    .thenByDescending { it.value },
            ).firstOrNull()?.key
        return best?.let { "https://$it" }
    }

    fun domainOf(host: String): String? {
        // Listed vendors and their subdomains, localhost, and private suffixes are never treated
        // as the product's domain.
        if (ELSEWHERE.any { host == it || host.endsWith(".$it") } || host == "localhost" || PRIVATE_ENDINGS.any { host.endsWith(it) }) return null
        val parts = host.split('.').toMutableList()
        while (parts.size > 2 && parts.first() in PREFIXES) parts.removeAt(0)
        // Three labels are kept for second-level suffixes such as "shop.foo.co.uk", which becomes
        // "foo.co.uk".
        val keep = if (parts.size >= 3 && parts[parts.size - 2] in setOf("co", "com", "org", "net", "ac", "gov") && parts.last().length == 2) 3 else 2
        // A result with a single label is dropped.
        return parts.takeLast(keep).joinToString(".").takeIf { it.contains('.') }
    }

    private const val MAX_FILES = 80
    private const val MAX_PAGE = 3_000_000
    /**
     * These characters end a URL that is being scanned in hosts.
     */
    private const val ENDS = "\"'`<>()[]{}\\|^"
    private val YAML = setOf("yml", "yaml")
    private val NAMED = setOf("cname", "index.html", "package.json", ".env.example", ".env.sample", ".env.template")
    private val CONFIGS = setOf("vite.config", "next.config", "astro.config")
    private val PREFIXES = setOf("www", "app", "api", "dev", "staging", "stage", "prod", "beta", "admin", "auth", "docs", "my", "web", "cdn", "static", "assets", "ws", "rt")
    private val PRIVATE_ENDINGS = listOf(".local", ".internal", ".svc", ".localhost", ".test.local")

    // hosts that are the product's tools and vendors, never its front door
    private val ELSEWHERE =
        setOf(
            "github.com", "githubusercontent.com", "gitlab.com", "npmjs.com", "npmjs.org", "shields.io", "amazonaws.com", "googleapis.com", "google.com", "microsoft.com", "azure.com", "cloudfront.net", "vercel.app", "netlify.app", "herokuapp.com", "example.com", "example.org", "w3.org", "schema.org", "apache.org", "mozilla.org", "docker.com", "docker.io", "gradle.org", "maven.org", "jetbrains.com", "python.org", "pypi.org", "readthedocs.io", "medium.com", "youtube.com", "twitter.com", "x.com", "linkedin.com", "slack.com", "discord.gg", "discord.com", "stripe.com", "openai.com", "anthropic.com", "cloudflare.com", "sentry.io", "datadoghq.com", "posthog.com", "livekit.io", "livekit.cloud", "firebaseapp.com", "vitejs.dev", "reactjs.org", "react.dev", "nodejs.org", "kotlinlang.org", "micronaut.io", "spring.io", "jsdelivr.net", "unpkg.com")
}
