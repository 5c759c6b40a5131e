package com.elvalio.selfieliveness

/** Options for a liveness capture: an optional smile threshold. */
data class SelfieLivenessOptions(val smileThreshold: Float? = null)
