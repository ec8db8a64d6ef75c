package com.altatix.codemap.health

import com.altatix.client.response.HealthResponse

/** A validated HealthResponse, with how many cards were kept and what was skipped. */
data class HealthValidated(val health: HealthResponse, val kept: Int, val skipped: List<String>)
