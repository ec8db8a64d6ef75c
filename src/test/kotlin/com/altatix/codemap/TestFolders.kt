package com.altatix.codemap

import com.altatix.ai.AiModels
import com.altatix.git.GitCommitStore
import com.altatix.workspace.FolderWorkspace
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText

/** Writes [text] at [path] under [folder], making the folders on the way. */
internal fun write(folder: Path, path: String, text: String) {
    folder.resolve(path).also { it.parent.createDirectories() }.writeText(text)
}

/** The manager over [folder] opened in the real workspace, with its database under [data], as the start makes it. */
internal fun managerOver(
    folder: Path,
    data: Path,
    models: AiModels? = null,
    commits: GitCommitStore = GitCommitStore.NONE,
): DefaultCodeMapManager {
    val workspace = FolderWorkspace(folder)
    return DefaultCodeMapManager.create(
        dataDir = Files.createDirectories(data),
        workspace = workspace,
        entries = { workspace.entries() },
        models = models,
        review = null,
        commits = commits,
    ) { _, _, _, _ -> null }
}
