package com.altatix.codemap.fileview

import com.altatix.client.fileview.FileFinding

/** Orders a file's findings by line. */
class ComposeReaderReadInlinedSortedByClosure : Comparator<FileFinding> {
    /**
     * Findings on the same line compare equal; their relative order is left to the sort.
     */
    override fun compare(a: FileFinding, b: FileFinding): Int = compareValues(a.line, b.line)
}
