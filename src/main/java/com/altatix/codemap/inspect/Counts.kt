package com.altatix.codemap.inspect

import java.util.Locale

/** Below 10000 as `1.2k`, above as `12k`, under 1000 the number itself. */
internal fun compact(n: Int): String = when {
    n < 1000 -> "$n"
    // Locale.ROOT keeps the dot, so 2000 gives "2.0k" and then "2k", while 1500 stays "1.5k".
    n < 10000 -> "%.1fk".format(Locale.ROOT, n / 1000.0).replace(".0k", "k")
    else -> "${n / 1000}k"
}

/** `4k files`, `2 hops`, `11 internal`. */
internal fun plural(n: Int, one: String, many: String = one + "s"): String = "${compact(n)} ${if (n == 1) one else many}"
