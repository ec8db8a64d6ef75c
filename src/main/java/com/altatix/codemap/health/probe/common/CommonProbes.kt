/*
 * Gathers the five common probe kinds into one list for other code to use together.
 */
package com.altatix.codemap.health.probe.common

import com.altatix.codemap.health.probe.ProbeKind

object CommonProbes {

    val KINDS: List<ProbeKind> = listOf(
        FilesProbe.Kind,
        FolderProbe.Kind,
        JsonKeyProbe.Kind,
        ConfigListProbe.Kind,
        ManifestProbe.Kind,
    )
}
