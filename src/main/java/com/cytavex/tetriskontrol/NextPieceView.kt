/*
 * Draws one piece shape centred in the view; setNextPiece stores the shape and colour and requests
 * a redraw, and onDraw draws nothing before a shape is set.
 */
package com.cytavex.tetriskontrol

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class NextPieceView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    internal var shape: Array<IntArray>? = null
    private val paint = Paint()

    fun setNextPiece(shape: Array<IntArray>, color: Int) { this.shape = shape; paint.color = color; invalidate() }

    override fun onDraw(canvas: Canvas) {
        val s = shape ?: return
        // Four cells fit the shorter side: a 200 by 120 view gives 30-pixel cells, so a 3-wide,
        // 2-tall shape starts at 55, 30.
        val cell = minOf(width, height) / 4f
        val left = (width - s[0].size * cell) / 2; val top = (height - s.size * cell) / 2
        for (r in s.indices) for (c in s[r].indices) if (s[r][c] != 0)
            canvas.drawRect(left + c * cell + 1, top + r * cell + 1, left + (c + 1) * cell - 1, top + (r + 1) * cell - 1, paint)
    }
}
