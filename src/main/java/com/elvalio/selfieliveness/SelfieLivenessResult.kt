package com.elvalio.selfieliveness

/** Outcome of a liveness capture. It only counts as passed when a `selfiePath` was returned. */
data class SelfieLivenessResult(
    val passed: Boolean,
    val selfiePath: String?,
    val failReason: String? = null,
)
