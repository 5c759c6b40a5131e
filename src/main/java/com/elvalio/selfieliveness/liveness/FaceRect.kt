/*
 * Stores a face box as its top-left corner plus its size.
 */
package com.elvalio.selfieliveness.liveness

/** A face bounding box. */
data class FaceRect(val left: Float, val top: Float, val width: Float, val height: Float) {
    /**
     * For example, left 10 and width 40 give a centerX of 30.
     */
    val centerX: Float get() = left + width / 2f
    val centerY: Float get() = top + height / 2f
}
