package com.elvalio.selfieliveness.liveness

import android.graphics.Rect
import androidx.camera.core.ImageProxy
import kotlin.math.sqrt

/**
 * Samples RGB and luma from skin ROIs (forehead + cheeks) of a camera frame.
 *
 * Coordinates are in oriented-frame pixels; the rotation argument converts
 * them to the raw YUV buffer.
 */
object RoiSampler {

    data class Rgb(val r: Float, val g: Float, val b: Float)

    data class LumaStats(val mean: Float, val std: Float, val brightFrac: Float)

    /** Map an oriented-frame pixel (xu,yu) into the buffered frame's (xb,yb). */
    private fun toBuffer(xu: Int, yu: Int, w: Int, h: Int, rotation: Int): Pair<Int, Int>? {
        // rotation = degrees CW to display the buffer, so buffer = inverse(display transform).
        val (xb, yb) = when (rotation) {
            0 -> xu to yu
            // Example with a 640×480 buffer: oriented (10, 20) maps to buffer (20, 469).
            90 -> yu to (h - 1 - xu)
            180 -> (w - 1 - xu) to (h - 1 - yu)
            270 -> (w - 1 - yu) to xu
            else -> -1 to -1
        }
        /**
         * Out-of-buffer points return null and are skipped, so an ROI partly off-frame still
         * contributes its in-frame samples.
         */
        return if (xb in 0 until w && yb in 0 until h) xb to yb else null
    }

    /**
     * Skin ROIs from landmarks: both cheek-ROIs (geometric fallback near each cheek) plus a
     * central-forehead ROI. Empty if the face has no bounds.
     */
    fun skinRois(s: FaceSignal): List<Rect> {
        val b = s.faceBounds ?: return emptyList()
        // Square ROIs 18% of face width on a side: a 200 px wide face gives 36 px squares.
        val half = (b.width * 0.18f) / 2
        val lc = s.landmarks["leftCheek"]; val rc = s.landmarks["rightCheek"]
        return listOf(
            roi(lc?.x ?: (b.left + b.width * 0.27f), lc?.y ?: (b.top + b.height * 0.62f), half),
            roi(rc?.x ?: (b.left + b.width * 0.73f), rc?.y ?: (b.top + b.height * 0.62f), half),
            roi(b.centerX, b.top + b.height * 0.20f, half), // central forehead (not neck/ears)
        )
    }
    private fun roi(cx: Float, cy: Float, half: Float) =
        Rect((cx - half).toInt(), (cy - half).toInt(), (cx + half).toInt(), (cy + half).toInt())

    /**
     * Luma stats over the given ROIs: mean, std, and the fraction of samples at or above
     * [brightThreshold]. Subsampled ~24×24 grid per ROI; null if no ROIs or no samples.
     */
    fun lumaStats(img: ImageProxy, rotation: Int, rois: List<Rect>, brightThreshold: Int = 235): LumaStats? {
        if (rois.isEmpty()) return null
        val plane = img.planes[0]
        val buf = plane.buffer
        val rowStride = plane.rowStride
        val pxStride = plane.pixelStride
        val w = img.width; val h = img.height
        var sum = 0.0; var sumSq = 0.0; var n = 0; var bright = 0
        for (roi in rois) {
            // The floor of 1 keeps the loop advancing for ROIs under 24 px; a 60 px ROI steps by
            // 2.
            val stepX = (roi.width() / 24).coerceIn(1, 1000)
            val stepY = (roi.height() / 24).coerceIn(1, 1000)
            var yu = roi.top
            while (yu < roi.bottom) {
                var xu = roi.left
                while (xu < roi.right) {
                    toBuffer(xu, yu, w, h, rotation)?.let { (xb, yb) ->
                        val idx = yb * rowStride + xb * pxStride
                        // Indices past the buffer limit are skipped rather than read.
                        if (idx < buf.limit()) {
                            // Masking turns the signed byte into 0–255.
                            val v = buf.get(idx).toInt() and 0xFF
                            sum += v; sumSq += v.toDouble() * v; if (v >= brightThreshold) bright++; n++
                        }
                    }
                    xu += stepX
                }
                yu += stepY
            }
        }
        if (n == 0) return null
        val mean = sum / n
        // Rounding can make E[v²] − mean² slightly negative; clamping keeps sqrt from returning
        // NaN.
        val variance = (sumSq / n - mean * mean).let { if (it <= 0.0) 0.0 else it }
        return LumaStats(mean.toFloat(), sqrt(variance).toFloat(), bright.toFloat() / n)
    }

    /**
     * Mean RGB across the given ROIs from this ImageProxy, or null if there are no ROIs or no samples.
     * Assumes YUV_420_888 (CameraX default): Y plane + interleaved-or-planar chroma.
     */
    fun sampleRgb(img: ImageProxy, rotation: Int, rois: List<Rect>): Rgb? {
        if (rois.isEmpty()) return null
        val yP = img.planes[0]; val uP = img.planes[1]; val vP = img.planes[2]
        val yBuf = yP.buffer; val uBuf = uP.buffer; val vBuf = vP.buffer
        val w = img.width; val h = img.height
        var sr = 0.0; var sg = 0.0; var sb = 0.0; var n = 0
        for (roi in rois) {
            // ~12×12 grid per ROI keeps this fast.
            val stepX = (roi.width() / 12).coerceIn(1, 1000)
            val stepY = (roi.height() / 12).coerceIn(1, 1000)
            var yu = roi.top
            while (yu < roi.bottom) {
                var xu = roi.left
                while (xu < roi.right) {
                    toBuffer(xu, yu, w, h, rotation)?.let { (xb, yb) ->
                        val yIdx = yb * yP.rowStride + xb * yP.pixelStride
                        // Chroma is subsampled 2×2, so one U/V sample covers each 2×2 luma block.
                        // In YUV_420_888 the U and V planes share row and pixel strides, so
                        // U-plane strides also index V.
                        val ci = (yb / 2) * uP.rowStride + (xb / 2) * uP.pixelStride
                        if (yIdx < yBuf.limit() && ci < uBuf.limit() && ci < vBuf.limit()) {
                            val y = (yBuf.get(yIdx).toInt() and 0xFF).toDouble()
                            val u = (uBuf.get(ci).toInt() and 0xFF) - 128.0
                            val v = (vBuf.get(ci).toInt() and 0xFF) - 128.0
                            // Full-range BT.601 conversion; each channel is clamped to 0–255
                            // before summing, so out-of-gamut pixels cannot skew the mean past
                            // that range.
                            sr += (y + 1.402 * v).coerceIn(0.0, 255.0)
                            sg += (y - 0.344136 * u - 0.714136 * v).coerceIn(0.0, 255.0)
                            sb += (y + 1.772 * u).coerceIn(0.0, 255.0)
                            n++
                        }
                    }
                    xu += stepX
                }
                yu += stepY
            }
        }
        if (n == 0) return null
        return Rgb((sr / n).toFloat(), (sg / n).toFloat(), (sb / n).toFloat())
    }
}
