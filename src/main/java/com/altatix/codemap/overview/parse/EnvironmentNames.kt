package com.altatix.codemap.overview.parse

/**
 * Deploy-environment names, with their common spellings folded onto one reading.
 */
object EnvironmentNames {

    /**
     * Keys are lowercase because `of` lowercases its input, so `Stage` and `stg` both read
     * `staging`.
     */
    private val NAMES =
        mapOf(
            "dev" to "dev", "development" to "dev", "develop" to "dev",
            "staging" to "staging", "stage" to "staging", "stg" to "staging",
            "qa" to "qa",
            "uat" to "uat",
            "sandbox" to "sandbox",
            "preview" to "preview",
            "canary" to "canary",
            "prod" to "prod", "production" to "prod", "prd" to "prod",
        )

    fun of(word: String): String? = NAMES[word.lowercase()]

    /** The environments `text` names, in the words' own order, each reading once. */
    fun named(text: String): List<String> = words(text).mapNotNull(::of).distinct()

    /** Whole words only, split on anything that is not a letter or a digit: no substrings. */
    private fun words(text: String): List<String> =
        buildList {
            val word = StringBuilder()
            for (character in text) {
                // Any other character ends a word: `prod-eu_db` gives `prod`, `eu` and `db`.
                if (character.isLetterOrDigit()) word.append(character) else if (word.isNotEmpty()) {
                    add(word.toString())
                    word.setLength(0)
                }
            }
            // Flush the last word, which no separator follows.
            if (word.isNotEmpty()) add(word.toString())
        }
}
