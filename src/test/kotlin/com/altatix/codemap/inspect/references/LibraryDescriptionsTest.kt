package com.altatix.codemap.inspect.references

import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.jupiter.api.io.TempDir

class LibraryDescriptionsTest {
    @Test
    fun `a local description is the package's own, not one that shares its name and a dash`(@TempDir dir: Path) {
        val crates = dir.resolve("home/.cargo/registry/src/index")
        fun crate(folder: String, description: String) = crates.resolve(folder).createDirectories()
            .resolve("Cargo.toml").writeText("[package]\nname = \"x\"\ndescription = \"$description\"\n")
        crate("foo-1.2.0", "Foo for Rust")
        // foo-derive shares the prefix foo and a dash with foo-1.2.0, and must not be taken for
        // it.
        crate("foo-derive-1.0.0", "Derive macros for foo")
        val site = dir.resolve("repo/.venv/lib/python3.11/site-packages")
        fun dist(folder: String, summary: String) = site.resolve(folder).createDirectories()
            .resolve("METADATA").writeText("Metadata-Version: 2.1\nSummary: $summary\n\nbody\n")
        // foo_bar also starts with foo; only foo-1.0 is the package's own.
        dist("foo_bar-2.0.dist-info", "The bar helpers for foo")
        dist("foo-1.0.dist-info", "Foo does the real work")
        val descriptions = LibraryDescriptions(dir.resolve("home"), dir.resolve("repo"))

        // The requested version 1.0 differs from the folder's 1.2.0, and the description is still
        // found.
        assertEquals("Foo for Rust", descriptions.own(Dependency("cargo", "foo", "1.0", "Cargo.toml")))
        assertEquals("Foo does the real work", descriptions.own(Dependency("pypi", "foo", "1.0", "requirements.txt")))
    }
}
