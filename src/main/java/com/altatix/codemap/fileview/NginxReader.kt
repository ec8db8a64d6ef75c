/*
 * Turns nginx config text into a picture of upstreams, servers and their locations, plus findings
 * for doubtful references. The text is parsed once; upstreams are collected first so that each
 * location's proxy host can be checked against their names. Server and location walks add findings
 * for unknown proxy hosts, and a later pass over every include adds findings for missing repo
 * files. Findings are sorted by line before return.
 */
package com.altatix.codemap.fileview

import com.altatix.client.fileview.FileFinding
import com.altatix.client.fileview.NginxLocation
import com.altatix.client.fileview.NginxPicture
import com.altatix.client.fileview.NginxServer
import com.altatix.client.fileview.NginxUpstream

// Reads an nginx config into its servers, upstreams and locations, with findings for
// includes and proxy hosts that point at nothing.
class NginxReader(private val repo: RepoPaths) : FileView<NginxPicture> {
  override fun read(path: String, text: String): NginxPicture {
    // Text that fails to parse yields an empty picture with its fourth field set to false, rather
    // than an error.
    val top =
        runCatching { NginxConfig.parse(text) }.getOrNull()
            ?: return NginxPicture(emptyList(), emptyList(), emptyList(), false)
    // A server can sit in the file's top level or inside http { ... } or stream { ... }.
    val all =
        top +
            top
                .filter { it.name == "http" || it.name == "stream" }
                .flatMap { it.block.orEmpty() }
    // The upstream name is its first argument, and its members are the first argument of each
    // inner server directive.
    val upstreams =
        all
            .filter { it.name == "upstream" && it.args.isNotEmpty() }
            .map { u -> NginxUpstream(u.args[0], u.line, u.all("server").mapNotNull { it.args.firstOrNull() }) }
    val upstreamNames = upstreams.mapTo(mutableSetOf()) { it.name }
    val findings = mutableListOf<FileFinding>()
    val servers =
        all.filter { it.name == "server" && it.block != null }.map { server ->
          val listen = server.all("listen").map { it.args.joinToString(" ") }
          val locations = locations(server.block.orEmpty(), upstreamNames, findings)
          NginxServer(
              line = server.line,
              listen = listen,
              names = server.first("server_name") ?: emptyList(),
              ssl = listen.any { "ssl" in it || it.startsWith("443") } || server.first("ssl_certificate") != null,
              locations = locations)
        }
    // Report includes that name a file in the repo which does not exist.
    val dir = RepoPaths.dirOf(path)
    // Unlike the server search, includes are gathered from every depth of the tree.
    for (entry in readIncludes(top)) {
      val target = entry.args.firstOrNull() ?: continue
      // Patterns, variables and absolute paths cannot be checked against the repo; a bare
      // name with neither a folder nor an extension is left alone too.
      if (target.any { it in "*?$" } ||
          target.startsWith("/") ||
          "/" !in target && !target.removeSuffix(".conf").contains('.')) {
        continue
      }
      // A path that climbs above the repo root resolves to null and is skipped.
      val file = repo.resolve(dir, target) ?: continue
      // Only targets with a folder part can be reported, so "mime.types" is resolved but never
      // flagged.
      if (!repo.exists(file) && "/" in target) {
        findings.add(FileFinding(entry.line, "include", target, "There is no $file to include."))
      }
    }
    // Proxy findings are added before include findings, so sorting restores line order.
    return NginxPicture(servers, upstreams, findings.sortedBy { it.line })
  }

  /**
   * Depth-first: each location is followed by its nested locations, and all of them share one
   * findings list.
   */
  private fun locations(
      block: List<NginxDirective>,
      upstreams: Set<String>,
      findings: MutableList<FileFinding>
  ): List<NginxLocation> =
      block
          .filter { it.name == "location" && it.block != null }
          .flatMap { directive ->
            val match = directive.args.joinToString(" ")
            val proxy = directive.all("proxy_pass").firstOrNull()?.args?.firstOrNull()
            val fastcgi = directive.all("fastcgi_pass").firstOrNull()?.args?.firstOrNull()
            val ret = directive.all("return").firstOrNull()?.args
            val root = directive.first("root") ?: directive.first("alias")
            // The first match wins: proxy, then fastcgi, then return, then root, alias or
            // try_files.
            val location =
                when {
                  proxy != null -> {
                    val host = proxy.substringAfter("://").substringBefore('/').substringBefore(':')
                    // A bare host with no dot, port or variable must be an upstream defined
                    // in this file, or localhost.
                    if (host.isNotEmpty() &&
                        '$' !in host &&
                        "." !in host &&
                        ":" !in proxy.substringAfter("://").substringBefore('/') &&
                        host != "localhost" &&
                        host !in upstreams) {
                      findings.add(
                          FileFinding(
                              directive.all("proxy_pass").first().line,
                              "upstream",
                              host,
                              "There is no upstream \"$host\" in this file: it must be one, or a host this machine can find."))
                    }
                    NginxLocation(directive.line, match, "proxy", proxy)
                  }
                  fastcgi != null -> NginxLocation(directive.line, match, "fastcgi", fastcgi)
                  ret != null ->
                      NginxLocation(
                          directive.line,
                          match,
                          if (ret.firstOrNull()?.startsWith("30") == true) "redirect" else "return",
                          ret.joinToString(" "))
                  root != null || directive.first("try_files") != null ->
                      NginxLocation(
                          directive.line, match, "static", root?.firstOrNull() ?: directive.first("try_files")?.joinToString(" "))
                  else -> NginxLocation(directive.line, match, "other")
                }
            listOf(location) + locations(directive.block.orEmpty(), upstreams, findings)
          }

  private fun readIncludes(ds: List<NginxDirective>): List<NginxDirective> =
      ds.flatMap { (if (it.name == "include") listOf(it) else emptyList()) + readIncludes(it.block.orEmpty()) }
}
