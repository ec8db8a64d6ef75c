package com.altatix.codemap.overview.parse

import com.altatix.sourceparser.SyntaxNode
import com.altatix.sourceparser.SyntaxParser
import com.altatix.sourceparser.SyntaxTree
import java.io.StringReader
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.InputSource

/**
 * Finds the screens native code declares:
 *
 * - Swift: a `View` or controller, its own route.
 * - Kotlin: a Compose `composable("route")` call.
 * - Dart: a Flutter route, taken from a `routes` table, a `path` argument or a `@RoutePage` class.
 * - Android: the activities read from the manifest.
 */
object NativeScreens {

  private val CONTROLLERS: NameRule = NameRule.ending("ViewController", "HostingController")
  private val TITLES = setOf("navigationTitle", "navigationBarTitle")
  private val PRESENTERS = setOf("WindowGroup", "sheet", "fullScreenCover", "navigationDestination", "popover")

  /** True when [path] could declare a route. */
  fun mayDeclare(path: String, source: String): Boolean = when {
    path.endsWith(".swift") -> "View" in source
    path.endsWith(".kt") -> "composable" in source
    path.endsWith(".dart") -> "routes" in source || "GoRoute" in source || "RoutePage" in source
    else -> path.endsWith("AndroidManifest.xml")
  }

  /** The routes [file] declares. */
  fun declared(file: String, source: String): List<Screens.Screen> = when {
    file.endsWith("AndroidManifest.xml") -> activities(file, source)
    file.endsWith(".swift") -> parse("swift", source)?.let { swift(file, it) } ?: emptyList()
    file.endsWith(".kt") -> parse("kotlin", source)?.let { compose(file, it) } ?: emptyList()
    file.endsWith(".dart") -> parse("dart", source)?.let { flutter(file, it) } ?: emptyList()
    else -> emptyList()
  }

  /** Everything one file says about routes, parsed once. */
  fun read(file: String, source: String): FileScreens = when {
    !mayDeclare(file, source) -> FileScreens.NONE
    file.endsWith(".swift") -> parse("swift", source)?.let { FileScreens(swift(file, it), if (presents(source)) presentedIn(it) else emptySet(), viewsIn(file, it)) }
      ?: FileScreens.NONE

    else -> FileScreens(declared(file, source), emptySet(), emptyList())
  }

  private fun presents(source: String): Boolean = PRESENTERS.any { it in source } || "destination" in source

  data class FileScreens(val declared: List<Screens.Screen>, val presented: Set<String>, val views: List<Screens.Screen>) {
    companion object {
      val NONE = FileScreens(emptyList(), emptySet(), emptyList())
    }
  }

  /** The names of the Views [file] presents through a destination or a presenter. */
  fun presented(file: String, source: String): Set<String> =
    if (file.endsWith(".swift") && presents(source)) parse("swift", source)?.let { presentedIn(it) } ?: emptySet() else emptySet()

  private fun presentedIn(tree: SyntaxTree): Set<String> {
    val out = HashSet<String>()
    for (node in tree.root.walk()) when (node.kind) {
      "value_argument" -> if (node.field("name")?.let(tree::text) == "destination") called(tree, node.field("value") ?: continue)?.let(out::add)

      "call_expression" -> if (callee(tree, node) in PRESENTERS) {
        called(tree, node.child("call_suffix")?.child("lambda_literal")?.child("statements")?.children?.firstOrNull() ?: continue)?.let(out::add)
      }
    }
    return out
  }

  private fun parse(grammar: String, source: String): SyntaxTree? = runCatching { SyntaxParser.parse(grammar, source) }.getOrNull()

  private fun callee(tree: SyntaxTree, call: SyntaxNode): String? {
    val head = call.children.firstOrNull() ?: return null
    return when (head.kind) {
      "simple_identifier" -> tree.text(head)
      "navigation_expression" -> head.child("navigation_suffix")?.field("suffix")?.let(tree::text)
      else -> null
    }
  }

  /** The View a closure presents — the capitalised name at the head of its call, unwrapped from any modifier chain around it. */
  private fun called(tree: SyntaxTree, node: SyntaxNode): String? {
    var at = node
    while (at.kind == "call_expression" || at.kind == "navigation_expression") {
      val head = at.children.firstOrNull() ?: return null
      if (head.kind == "simple_identifier") return tree.text(head).takeIf { it.first().isUpperCase() }
      at = if (head.kind == "navigation_expression") head.field("target") ?: return null else head
    }
    return null
  }

  /** A native route declared in Swift — a `View` that sets a navigation title, or a controller. */
  private fun swift(file: String, tree: SyntaxTree): List<Screens.Screen> =
    tree.root.walk().filter { it.kind == "class_declaration" }.mapNotNull { declaration ->
      val name = declaration.field("name")?.let(tree::text) ?: return@mapNotNull null
      val bases = declaration.children.filter { it.kind == "inheritance_specifier" }.map { tree.text(it).trim() }
      val view = "View" in bases && declaration.walk().any { it.kind == "navigation_suffix" && it.field("suffix")?.let(tree::text) in TITLES }
      (if (view || bases.any { CONTROLLERS.matches(it) }) Screens.Screen(name, file, declaration.startLine) else null)
    }.toList()

  /** Every `View` class a file declares, titled or not; [swift] keeps only the titled ones. */
  fun views(file: String, source: String): List<Screens.Screen> = parse("swift", source)?.let { viewsIn(file, it) } ?: emptyList()

  private fun viewsIn(file: String, tree: SyntaxTree): List<Screens.Screen> =
    tree.root.walk().filter { it.kind == "class_declaration" }.mapNotNull { declaration ->
      val bases = declaration.children.filter { it.kind == "inheritance_specifier" }.map { tree.text(it).trim() }
      declaration.field("name")?.let(tree::text)?.takeIf { "View" in bases }?.let { Screens.Screen(it, file, declaration.startLine) }
    }.toList()

  /** A Compose route — the first argument of a `composable(...)` call, or its type argument. */
  private fun compose(file: String, tree: SyntaxTree): List<Screens.Screen> =
    tree.root.walk().filter { it.kind == "call_expression" }.mapNotNull { call ->
      if ((call.children.firstOrNull()?.takeIf { it.kind == "simple_identifier" }?.let(tree::text)) != "composable") return@mapNotNull null
      val suffix = call.child("call_suffix") ?: return@mapNotNull null
      val route = suffix.child("value_arguments")?.children?.firstOrNull()?.walk()?.firstOrNull { it.kind == "string_literal" }
        ?.takeIf { lit -> lit.children.all { it.kind == "string_content" } }?.children?.joinToString("") { tree.text(it) }
        ?: suffix.child("type_arguments")?.let { tree.text(it).trim('<', '>', ' ') }
      route?.takeIf(String::isNotBlank)?.let { Screens.Screen(it, file, call.startLine) }
    }.toList()

  /** A Flutter route — a `path` argument, a key in a `routes` map, or a `@RoutePage` class. */
  private fun flutter(file: String, tree: SyntaxTree): List<Screens.Screen> =
    tree.root.walk().mapNotNull { node ->
      when (node.kind) {
        "named_argument" -> if (flutterLabel(tree, node) == "path") flutterPlain(tree, node.child("string_literal"))?.let { Screens.Screen(it, file, node.startLine) } else null
        "pair" -> if (node.parent?.parent?.let { it.kind == "named_argument" && flutterLabel(tree, it) == "routes" } == true) {
          flutterPlain(tree, node.field("key"))?.let { Screens.Screen(it, file, node.startLine) }
        } else {
          null
        }
        "class_definition" -> if (node.children.any { it.kind == "annotation" && it.field("name")?.let(tree::text) == "RoutePage" }) node.field("name")?.let { Screens.Screen(tree.text(it), file, node.startLine) } else null
        else -> null
      }
    }.distinctBy { it.route }.toList()

  /** The activities the manifest declares, one per route. */
  private fun activities(file: String, source: String): List<Screens.Screen> {
    val found = ArrayList<Screens.Screen>()
    val handler = NativeScreensActivitiesHandlerClosure(found, file)
    runCatching {
      // The manifest is untrusted input; refuse a DOCTYPE rather than expand whatever it points at.
      val parser = SAXParserFactory.newInstance()
      parser.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
      parser.newSAXParser().parse(InputSource(StringReader(source)), handler)
    }
    return found.distinctBy { it.route }
  }

  /** A string literal's content, when it holds no interpolation. */
  private fun flutterPlain(tree: SyntaxTree, node: SyntaxNode?): String? =
    node?.takeIf { it.kind == "string_literal" }?.let { tree.text(it) }
      ?.takeIf { it.length >= 2 && '$' !in it }?.let { it.substring(1, it.length - 1) }

  private fun flutterLabel(tree: SyntaxTree, argument: SyntaxNode): String? = argument.child("label")?.child("identifier")?.let(tree::text)
}
