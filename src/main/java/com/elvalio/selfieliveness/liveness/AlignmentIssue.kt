/*
 * Lists the per-frame alignment and quality problems, each paired with a string resource that
 * holds its user-facing message.
 */
package com.elvalio.selfieliveness.liveness

import androidx.annotation.StringRes
import com.elvalio.selfieliveness.R

/** Alignment/quality problems for a single frame, each with its user-facing message. */
enum class AlignmentIssue(@StringRes val messageRes: Int) {
    /**
     * OK is itself an entry with a message, so a frame with no problem still maps to text to show.
     */
    OK(R.string.selfie_align_ok),
    NO_FACE(R.string.selfie_align_no_face),
    MULTIPLE_FACES(R.string.selfie_align_multiple_faces),
    TOO_FAR(R.string.selfie_align_too_far),
    TOO_CLOSE(R.string.selfie_align_too_close),
    OFF_CENTER(R.string.selfie_align_off_center),
    NOT_CENTERED(R.string.selfie_align_not_centered),
    TOO_DARK(R.string.selfie_align_too_dark),
    TOO_BRIGHT(R.string.selfie_align_too_bright),
    LOW_CONTRAST(R.string.selfie_align_low_contrast),
    SUNGLASSES(R.string.selfie_align_sunglasses),
    GLARE(R.string.selfie_align_glare),
    MASK(R.string.selfie_align_mask),
}
