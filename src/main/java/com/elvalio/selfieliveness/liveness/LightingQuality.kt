/*
 * Verdicts that FaceSignal.lighting derives from face luma and its spread.
 */
package com.elvalio.selfieliveness.liveness

enum class LightingQuality { UNKNOWN, TOO_DARK, TOO_BRIGHT, LOW_CONTRAST, OK }
