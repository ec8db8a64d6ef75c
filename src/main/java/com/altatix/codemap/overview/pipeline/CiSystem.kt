package com.altatix.codemap.overview.pipeline

/**
 * A CI system, as far as we can read it.
 */
interface CiSystem {
    val id: String
    val name: String

    /** Which of the indexed files are this system's workflows. */
    fun files(files: PipelineFiles): List<String>

    /**
     * May give no reads or several for one file.
     */
    fun read(file: String, files: PipelineFiles): List<CiRead>
}
