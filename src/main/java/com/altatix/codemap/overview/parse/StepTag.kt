package com.altatix.codemap.overview.parse

/** A step's id, name, optional icon and whether it deploys. */
data class StepTag(val id: String, val name: String, val icon: String?, val deploys: Boolean = false)
