package com.elvalio.selfieliveness.liveness

/** A 2D point on a face. */
data class FacePoint(val x: Float, val y: Float)
