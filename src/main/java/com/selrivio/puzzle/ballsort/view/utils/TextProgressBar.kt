package com.selrivio.puzzle.ballsort.view.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.widget.ProgressBar
import com.selrivio.puzzle.ballsort.R
import com.selrivio.puzzle.ballsort.util.FontLoader

/**
 * Draws a label, by default the loader string, centred over the progress bar.
 */
class TextProgressBar : ProgressBar {

    private var text: String = resources.getString(R.string.loader)
    private val textPaint = Paint()

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        textPaint.color = context.resources.getColor(R.color.button_color)
    }

    /**
     * Shares the instance lock with setText, so the text can't change mid-draw.
     */
    @Synchronized
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val bounds = Rect()
        textPaint.textSize = context.resources.getDimension(R.dimen.text_18)
        textPaint.typeface = FontLoader.loadBoldTypeface(context)
        textPaint.getTextBounds(text, 0, text.length, bounds)
        // Subtracting the bounds centre centres the text box on the view. y is the baseline.
        val x = width / 2 - bounds.centerX()
        val y = height / 2 - bounds.centerY()
        canvas.drawText(text, x.toFloat(), y.toFloat(), textPaint)
    }

    @Synchronized
    fun setText(text: String) {
        this.text = text
        invalidate()
    }

    fun setTextColor(color: Int) {
        textPaint.color = color
        invalidate()
    }
}
