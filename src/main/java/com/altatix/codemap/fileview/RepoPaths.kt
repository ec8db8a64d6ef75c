package com.altatix.codemap.fileview

// The known files of a repo and every folder that holds them, for checking written paths.
class RepoPaths(files: List<String>) {
  private val fileSet = files.toHashSet()
  /**
   * The file "a/b/c.kt" adds the folders "a" and "a/b". The root is added so a path that resolves
   * to the root itself still exists.
   */
  private val folders =
      files.flatMap { it.split('/').dropLast(1).runningReduce { a, b -> "$a/$b" } }.toHashSet().apply { add("") }

  fun isFile(path: String) = path in fileSet

  // Trailing slashes are ignored when looking up a folder.
  fun isFolder(path: String) = path.trimEnd('/') in folders

  fun exists(path: String) = isFile(path) || isFolder(path)

  // Join a written path to dir, dropping empty parts, "." and "..". Null for absolute or
  // home-relative paths and for paths that climb above the repo root.
  fun resolve(dir: String, written: String): String? {
    if (written.startsWith("/") || written.startsWith("~")) return null
    val parts = mutableListOf<String>()
    // The parts of dir go through the same loop, so ".." can leave dir: resolve("conf",
    // "../x.conf") is "x.conf".
    for (part in (if (dir.isEmpty()) written else "$dir/$written").split('/')) {
      when (part) {
        "", "." -> Unit
        ".." -> if (parts.isEmpty()) return null else parts.removeAt(parts.lastIndex)
        else -> parts.add(part)
      }
    }
    return parts.joinToString("/")
  }

  companion object {
    /**
     * A file at the top level gives "" as its folder.
     */
    fun dirOf(path: String) = path.substringBeforeLast('/', "")

    // $app_home/logo or ${POSTGRES_HOST}.conf: a value we cannot see, so a path we cannot judge.
    fun variable(written: String) = '$' in written
  }
}
