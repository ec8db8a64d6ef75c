package com.altatix.codemap.overview.read

/**
 * What is shared across every part's instructions: the limits on what a reply
 * may keep and the rules every reader's instructions end with.
 */
object Grounding {
    /** How many "need" lines a reader may write. */
    const val MAX_NEEDS = 4

    /** Product: how many features a reply may keep. */
    const val MAX_FEATURES = 10

    /** Product: how many problem statements a reply may keep. */
    const val MAX_PROBLEM = 3

    /** Guides: how many contribute steps a reply may keep. */
    const val MAX_STEPS = 8

    /**
     * Any count here that a reader puts into its instructions with ${…} also changes the number
     * the model is told, as MAX_RULES, MAX_FEATURES and MAX_PROBLEM do.
     */
    const val MAX_DELIVERY = 6

    const val MAX_TERMS = 14

    const val MAX_STYLE = 3

    /** Guides: how many rules a reply may keep. */
    const val MAX_RULES = 12

    /**
     * WHAT_GUARD is compared against String.length, which counts UTF-16 chars rather than visible
     * letters. A text one char over the limit is dropped whole, not cut.
     */
    const val LABEL_GUARD = 40

    const val ROLE_GUARD = 60

    const val TERM_GUARD = 60

    /** The longest statement text a reader keeps. */
    const val WHAT_GUARD = 300

    /** Appended to every reader's instructions: how to cite lines and how to format the answer. */
    val RULES = """Each source below has a short name (F1, F2…) and each of its lines a number. Cite the lines a statement rests on
as "F3:12-18" (or "F3:12" for one line); a statement is kept only when its lines say it. One claim per statement:
a second fact is a second statement. Write fewer rather than guess: no line at all for a list is a right answer.
Backticks for code names, commands and paths; no other markup.
Answer in JSON Lines: one JSON object on each line and nothing else, no array around them, no code fence, no
sentence before or after. "in" names the list a line belongs to. Write the lines that matter most first: each is
shown to the reader the moment it is written."""

    /** How a reader asks for more than it was shown. */
    val MORE = """If one of the files not shown, or the part left out of a long file, would change your answer, ask for it with a
line {"in":"need","file":"<its path>","section":"<a heading of it, for one section of a long file>"}: at most
4 such lines, written first. You will then be shown them and asked once more. Ask only when what you
were shown is not enough to answer."""
}
