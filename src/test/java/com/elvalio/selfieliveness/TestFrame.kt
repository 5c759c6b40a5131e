/*
 * Builds a YUV_420_888 ImageProxy in memory, so analyzers and samplers can be fed exact pixel
 * values without a camera. The constructor fills three direct buffers once from the luma and
 * chroma lambdas. The ImageProxy planes and the android.media.Image from getImage both read those
 * same buffers, so either path sees the same data. The crop rect is always the whole buffer and
 * the rotation comes from the constructor. close only sets closed, which tests read to check that
 * the analyzer released the frame.
 */
package com.elvalio.selfieliveness

import android.graphics.ImageFormat
import android.graphics.Rect
import android.media.Image
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import java.nio.ByteBuffer

/**
 * A hand-made YUV_420_888 camera frame of [w]x[h] buffer pixels: planar chroma, each plane on a
 * direct ByteBuffer; [luma] gives Y per buffer pixel and [chroma] the (U, V) pair per 2x2 block.
 */
class TestFrame(
    private val w: Int,
    private val h: Int,
    private val rotation: Int,
    luma: (x: Int, y: Int) -> Int,
    chroma: (x: Int, y: Int) -> Pair<Int, Int> = { _, _ -> 128 to 128 },
) : ImageProxy {
    var closed = false
    // The Y plane holds one byte per pixel with row stride w. U and V each hold a quarter as many
    // bytes, one per 2x2 block, with row stride w / 2.
    private val y = ByteBuffer.allocateDirect(w * h)
    private val u = ByteBuffer.allocateDirect(w * h / 4)
    private val v = ByteBuffer.allocateDirect(w * h / 4)

    init {
        // toByte keeps only the low eight bits, so luma values should stay in 0..255 or be masked,
        // as the sampler test does with and 0xFF.
        for (yy in 0 until h) for (x in 0 until w) y.put(yy * w + x, luma(x, yy).toByte())
        // Chroma is sampled at the top-left pixel of each 2x2 block. For example, block (1, 0)
        // stores chroma(2, 0) at index 1 of U and V.
        for (yy in 0 until h / 2) for (x in 0 until w / 2) chroma(x * 2, yy * 2).let { (cu, cv) ->
            u.put(yy * w / 2 + x, cu.toByte()); v.put(yy * w / 2 + x, cv.toByte())
        }
    }

    // Pixel stride is 1 because each plane stores its samples back to back.
    private class YuvPlane(val buf: ByteBuffer, val stride: Int) : ImageProxy.PlaneProxy {
        override fun getRowStride() = stride
        override fun getPixelStride() = 1
        override fun getBuffer(): ByteBuffer = buf
    }

    private val planes = arrayOf(YuvPlane(y, w), YuvPlane(u, w / 2), YuvPlane(v, w / 2))

    private val media = object : Image() {
        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getWidth() = w
        override fun getHeight() = h
        override fun getTimestamp() = 0L
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        // Builds a new Image.Plane for each plane on every call. Each one returns the same
        // ByteBuffer as the matching PlaneProxy.
        override fun getPlanes(): Array<Image.Plane> = this@TestFrame.planes.map { p ->
            object : Image.Plane() {
                override fun getRowStride() = p.rowStride
                override fun getPixelStride() = 1
                override fun getBuffer() = p.buffer
            }
        }.toTypedArray()
        override fun close() = Unit
    }

    override fun close() { closed = true }
    override fun getCropRect() = Rect(0, 0, w, h)
    override fun setCropRect(rect: Rect?) = Unit
    override fun getFormat() = ImageFormat.YUV_420_888
    override fun getWidth() = w
    override fun getHeight() = h
    // Returns a new array each call, so callers cannot swap entries in the frame's own planes.
    override fun getPlanes(): Array<ImageProxy.PlaneProxy> = arrayOf(*planes)
    override fun getImage(): Image = media
    override fun getImageInfo(): ImageInfo = object : ImageInfo {
        override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
        override fun getTimestamp() = 0L
        override fun getRotationDegrees() = rotation
        override fun populateExifData(exifBuilder: ExifData.Builder) = Unit
    }
}
