/*
 * Three-valued mask hint; UNKNOWN keeps an undetermined result apart from NONE.
 */
package com.elvalio.selfieliveness.liveness

enum class MaskHint { UNKNOWN, NONE, POSSIBLE }
