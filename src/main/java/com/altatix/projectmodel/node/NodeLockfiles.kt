package com.altatix.projectmodel.node

/** The lockfiles each Node package manager writes, in the order they are looked for. */
object NodeLockfiles {
    /** Lockfile name to the package manager that writes it; the first one found wins. */
    val ALL: List<Pair<String, String>> = listOf(
        "pnpm-lock.yaml" to "pnpm",
        "yarn.lock" to "yarn",
        "bun.lock" to "bun",
        "bun.lockb" to "bun",
        "package-lock.json" to "npm",
    )
}
