/*
 * Renders LivenessOverlayView into a 200x400 bitmap with native graphics and samples two pixels,
 * one inside the central oval and one in a bottom corner. The oval is expected to stay transparent
 * in both modes. The scrim around it changes from its default tint to opaque white when fillLight
 * is set.
 */
package com.elvalio.selfieliveness.liveness

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LivenessOverlayViewTest {
    @Test
    fun scrimLeavesTheOvalClearAndTurnsWhiteForFillLight() {
        val view = LivenessOverlayView(RuntimeEnvironment.getApplication())
        // Layout gives the view the 200x400 size that draw fills; point (100, 168) is expected to
        // lie inside the oval.
        view.layout(0, 0, 200, 400)
        fun draw() = Bitmap.createBitmap(200, 400, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }

        val dark = draw()
        assertEquals(Color.TRANSPARENT, dark.getPixel(100, 168))
        assertEquals(0x8C000000.toInt(), dark.getPixel(5, 395))
        view.fillLight = true
        val light = draw()
        assertEquals(Color.TRANSPARENT, light.getPixel(100, 168))
        assertEquals(Color.WHITE, light.getPixel(5, 395))
    }
}
