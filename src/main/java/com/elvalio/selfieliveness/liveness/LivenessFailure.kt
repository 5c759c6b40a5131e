/*
 * Pairs each terminal failure reason with a string resource id held in messageRes; the @StringRes
 * annotation lets lint flag any non-string resource passed in.
 */
package com.elvalio.selfieliveness.liveness

import androidx.annotation.StringRes
import com.elvalio.selfieliveness.R

/** Reasons a liveness session can terminate without success. Each maps to a localized user string. */
enum class LivenessFailure(@StringRes val messageRes: Int) {
    /**
     * Declaration order fixes each entry's ordinal, so reordering entries changes ordinal and
     * compareTo results.
     */
    TIMEOUT(R.string.selfie_fail_timeout),
    WRONG_MOVE(R.string.selfie_fail_wrong_move),
    UNNATURAL_MOTION(R.string.selfie_fail_unnatural_motion),
    DEVICE_MOTION(R.string.selfie_fail_device_motion),
    FACE_LOST(R.string.selfie_fail_face_lost),
    FACE_OUT_OF_FRAME(R.string.selfie_fail_face_out_of_frame),
    FACE_CHANGED(R.string.selfie_fail_face_changed),
    MULTIPLE_FACES(R.string.selfie_fail_multiple_faces),
    CANCELLED(R.string.selfie_fail_cancelled),
    CAMERA_ERROR(R.string.selfie_fail_camera_error),
    CAPTURE_ERROR(R.string.selfie_fail_capture_error),
}
