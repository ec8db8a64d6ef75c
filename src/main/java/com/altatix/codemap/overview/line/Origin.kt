package com.altatix.codemap.overview.line

/** Where a written value comes from. */
enum class Origin {
    /**
     * Only this origin can replace an earlier line's origin for a field.
     */
    COMPUTED,
    WORDED,
    READ,
}
