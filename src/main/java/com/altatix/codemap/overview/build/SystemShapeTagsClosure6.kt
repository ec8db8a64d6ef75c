package com.altatix.codemap.overview.build

/** Bound reference to [BuildFolder.text], so the CI readers read the build folder's files. */
internal class SystemShapeTagsClosure6(private val folder: BuildFolder) : (String) -> String {
    override fun invoke(path: String): String = folder.text(path)
}
