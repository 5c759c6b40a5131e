package com.elvalio.selfieliveness.liveness

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * Scrim with an oval cut-out plus a guide ring around the oval. When [fillLight] is set
 * the scrim turns white and the ring turns a translucent dark.
 *
 * The oval is a static guide centered horizontally at 42% of the view height.
 */
class LivenessOverlayView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    /**
     * Redraws only when the value actually changes, so repeated sets with the same value cost
     * nothing.
     */
    var fillLight: Boolean = false
        set(v) { if (field != v) { field = v; invalidate() } }

    private val scrimPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 6f
    }

    override fun onDraw(canvas: Canvas) {
        // The oval's height scales with width, not height. For w=1000 the half-width is 360 and
        // the half-height is 475, so a short view can push the oval past its edges.
        val w = width.toFloat(); val h = height.toFloat()
        // Oval frame: half-width 0.36w, half-height 0.475w, centered at (w/2, 0.42h).
        val oval = RectF(w / 2 - w * 0.36f, h * 0.42f - w * 0.475f,
            w / 2 + w * 0.36f, h * 0.42f + w * 0.475f)
        // Viewport minus oval.
        val scrim = Path().apply { addRect(0f, 0f, w, h, Path.Direction.CW) }
        val hole = Path().apply { addOval(oval, Path.Direction.CW) }
        // Subtracting the oval leaves the scrim transparent inside it, so the content beneath
        // shows through the guide.
        scrim.op(hole, Path.Op.DIFFERENCE)
        // The literal exceeds Int range and is a Long, so toInt() wraps it to the ARGB int.
        scrimPaint.color = if (fillLight) Color.WHITE else 0x8C000000.toInt()
        canvas.drawPath(scrim, scrimPaint)
        borderPaint.color = if (fillLight) 0x55000000 else 0xB3FFFFFF.toInt()
        canvas.drawOval(oval, borderPaint)
    }
}
