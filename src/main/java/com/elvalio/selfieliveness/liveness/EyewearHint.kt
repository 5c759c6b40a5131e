package com.elvalio.selfieliveness.liveness

/** Eye-region hint for a frame. */
enum class EyewearHint { UNKNOWN, NONE, GLARE, SUNGLASSES }
