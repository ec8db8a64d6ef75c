package com.altatix.codemap.fileview

import com.altatix.client.fileview.GitignorePicture
import com.altatix.client.fileview.GitignoreRule
import com.altatix.git.GitIgnoreReport
import com.altatix.git.GitRepository
import java.nio.file.Path

/**
 * Reads a `.gitignore` using [GitIgnoreReport], together with the files the repository tracks.
 *
 * @param root the repository root, or null when there is none, in which case the picture is empty.
 */
internal class GitignoreReader(
    private val root: Path?,
) : FileView<GitignorePicture> {
    override fun read(
        path: String,
        text: String,
    ): GitignorePicture {
        // With no root there is nothing to resolve patterns against, so no rules and no files are
        // reported.
        val base = root ?: return GitignorePicture(emptyList(), emptyList(), emptyList())
        // If no repository is found, nothing counts as tracked. The repository is closed once its
        // tracked files are read.
        val tracked = GitRepository.find(base)?.use { it.tracked() } ?: emptySet()
        val picture = GitIgnoreReport(base).read(path, text, tracked)
        return GitignorePicture(
            rules = picture.rules.map { GitignoreRule(it.line, it.pattern, it.negation, it.files, it.folders, it.examples) },
            trackedIgnored = picture.trackedIgnored,
            unignored = picture.unignored,
            partial = picture.partial,
        )
    }
}
