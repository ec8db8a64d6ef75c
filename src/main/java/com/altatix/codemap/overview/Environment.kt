package com.altatix.codemap.overview

import com.altatix.client.response.KnowledgeEvidence

/**
 * A deployment environment and how it is provisioned.
 */
data class Environment(
    val name: String,
    val deployedBy: List<String>,
    val configuredIn: List<String>,
    val evidence: List<KnowledgeEvidence>,
) {
    /** Provisioning only: `Deployed by …; configured in …`. */
    val sentence: String
        get() =
            listOfNotNull(
                deployedBy.takeIf { it.isNotEmpty() }?.let { "Deployed by " + it.joinToString(", ") },
                configuredIn.takeIf { it.isNotEmpty() }?.let {
                    (if (deployedBy.isEmpty()) "Configured in " else "configured in ") + it.joinToString(", ") { p -> "`$p`" }
                },
            ).joinToString("; ") + "."
}
