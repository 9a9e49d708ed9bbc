/*
 * Builds the bold typeface from a bundled asset font, anew on every call.
 */
package com.selrivio.puzzle.ballsort.util

import android.content.Context
import android.graphics.Typeface

object FontLoader {
    fun loadBoldTypeface(context: Context): Typeface {
        return Typeface.createFromAsset(context.assets, "fonts/BalsamiqSans-Bold.ttf")
    }
}
