/*
 * Orders findings by their line, smaller first; findings on one line compare equal.
 */
package com.altatix.codemap.fileview

import com.altatix.client.fileview.FileFinding

class MakefileReaderFindingsInlinedSortedByClosure : Comparator<FileFinding> {
    override fun compare(
        a: FileFinding,
        b: FileFinding,
    ) = compareValues(a.line, b.line)
}
