/*
 * Reads images saved in app-private storage under "images_" plus the slash-free path and decodes
 * them into bitmaps, by default clipped to a circle with a thin white ring. loadLocalBitmap opens
 * and decodes the file, then passes the result to makeCircular. A missing file, an IO error or
 * running out of memory is logged and yields null or the bitmap decoded so far.
 */
package com.selrivio.puzzle.ballsort.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import com.selrivio.puzzle.ballsort.SelriVioApplication
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException

object LocalImageLoader {
    /**
     * addBorder defaults to true, and ImageDownloader.downloadImage relies on that default for
     * every bitmap it returns.
     */
    fun loadLocalBitmap(path: String?, addBorder: Boolean = true): Bitmap? {
        var bitmap: Bitmap? = null
        if (path == null) {
            return null
        }
        val name = "images_" + path.replace("/", "")
        val context = SelriVioApplication.instance.applicationContext
        return try {
            val options = BitmapFactory.Options()
            options.inDither = false
            options.inPurgeable = true
            options.inInputShareable = true
            options.inMutable = true
            var stream: FileInputStream? = null
            try {
                stream = context.openFileInput(name)
            } catch (e: FileNotFoundException) {
                // A missing file is the ordinary cache-miss case. It is logged, and stream stays
                // null, so null is returned.
                AppLogger.logError(ImageDownloader::class.java.simpleName, e)
            }
            if (stream != null) {
                try {
                    bitmap = BitmapFactory.decodeFileDescriptor(stream.fd, null, options)
                    bitmap?.let {
                        bitmap = if (addBorder) {
                            bitmap!!.makeCircular()
                        } else {
                            bitmap
                        }
                    }
                } catch (e: IOException) {
                    AppLogger.logError(ImageDownloader::class.java.simpleName, e)
                } finally {
                    try {
                        stream.close()
                    } catch (e: IOException) {
                        AppLogger.logError(ImageDownloader::class.java.simpleName, e)
                    }
                }
            }
            bitmap
        } catch (e: OutOfMemoryError) {
            AppLogger.logError(ImageDownloader::class.java.simpleName, Exception(e))
            bitmap
        }
    }

    /**
     * Adds 2 px on each side. For example, a 100x60 source becomes 104x64 with radius 30, centred
     * at (52, 32), and gets a 2 px white ring.
     */
    private fun Bitmap.makeCircular(): Bitmap? {
        val w = width
        val h = height
        val radius = Math.min(h / 2, w / 2)
        val output =
            Bitmap.createBitmap(w + 4, h + 4, Bitmap.Config.ARGB_4444)
        val p = Paint()
        p.isAntiAlias = true
        val c = Canvas(output)
        c.drawARGB(0, 0, 0, 0)
        p.style = Paint.Style.FILL
        c.drawCircle(w / 2.0f + 2, h / 2.0f + 2, radius.toFloat(), p)
        p.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        c.drawBitmap(this, 2F, 2F, p)
        p.xfermode = null
        p.style = Paint.Style.STROKE
        p.color = Color.WHITE
        p.strokeWidth = 2F
        c.drawCircle(w / 2.0f + 2, h / 2.0f + 2, radius.toFloat(), p)
        return output
    }
}
