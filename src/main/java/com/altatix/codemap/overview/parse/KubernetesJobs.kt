package com.altatix.codemap.overview.parse

/**
 * Scheduled Kubernetes work: CronJobs and their container images.
 *
 * Also uses the YAML [YamlNode] tree.
 */
object KubernetesJobs {

    /**
     * Cheap pre-check before parsing: any text containing "CronJob", even in a comment, passes, so
     * read still filters by kind.
     */
    fun mayHold(text: String): Boolean = "CronJob" in text

    /** CronJobs in [text], each with its name, schedule and container images. */
    fun read(text: String): List<Scheduled> = YamlTree.all(text)
        .filter { it["kind"]?.value == "CronJob" }
        .mapNotNull { doc ->
            val name = doc.at("metadata", "name")?.text ?: return@mapNotNull null
            // A CronJob with no containers list is kept, with an empty images list.
            val containers = doc.at("spec", "jobTemplate", "spec", "template", "spec", "containers")
                ?.children
                .orEmpty()
            Scheduled(
                name = name,
                schedule = doc.at("spec", "schedule")?.text,
                images = containers.mapNotNull { it["image"]?.text },
                line = doc.line,
            )
        }

    data class Scheduled(val name: String, val schedule: String?, val images: List<String>, val line: Int)
}
