/*
 * Orders findings by line, top of the file first; findings on the same line compare equal.
 */
package com.altatix.codemap.readme

import com.altatix.client.readme.ReadmeFinding

class ReadmeVerifierVerifyInlinedSortedByClosure: Comparator<ReadmeFinding> {
    override fun compare(
        a: ReadmeFinding,
        b: ReadmeFinding,
    ): Int = compareValues(a.line, b.line)
}
