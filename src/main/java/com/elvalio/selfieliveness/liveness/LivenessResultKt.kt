@file:JvmName("LivenessResultKt")

package com.elvalio.selfieliveness.liveness

import androidx.annotation.StringRes
import com.elvalio.selfieliveness.R

@StringRes
fun LivenessAction.promptRes(): Int = when (this) {
    LivenessAction.TURN_LEFT -> R.string.selfie_prompt_turn_left
    LivenessAction.TURN_RIGHT -> R.string.selfie_prompt_turn_right
    LivenessAction.TURN_UP -> R.string.selfie_prompt_turn_up
    LivenessAction.BLINK -> R.string.selfie_prompt_blink
    LivenessAction.SMILE -> R.string.selfie_prompt_smile
}
