/*
 * Fetches remote images over HTTP, stores them through ImageFileCache and reads cached images back
 * from app-private storage as bitmaps, optionally clipped to a circle with a coloured ring. Cached
 * files are named "images_" plus the path with every slash removed, the same scheme
 * LocalImageLoader uses, so isImageCached, loadCachedImage and the local loader look for the same
 * file. downloadImage tries the local copy first, goes to the network only on a miss, and then
 * rereads the local copy to build its result. Caught failures are logged through AppLogger and
 * become null or false instead of being thrown.
 */
package com.selrivio.puzzle.ballsort.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.net.ConnectivityManager
import android.net.NetworkInfo
import com.selrivio.puzzle.ballsort.SelriVioApplication
import com.selrivio.puzzle.ballsort.R
import com.squareup.okhttp.OkHttpClient
import com.squareup.okhttp.Request
import com.squareup.okhttp.Response
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.concurrent.TimeUnit

object ImageDownloader {
    private val bitmapConfig = Bitmap.Config.ARGB_4444

    /**
     * Each call builds a new client with 60-second connect, read and write timeouts.
     */
    private fun createHttpClient(): OkHttpClient {
        val client = OkHttpClient()
        client.setConnectTimeout(60000L, TimeUnit.MILLISECONDS)
        client.setReadTimeout(60000L, TimeUnit.MILLISECONDS)
        client.setWriteTimeout(60000L, TimeUnit.MILLISECONDS)
        return client
    }

    /**
     * Returns a new bitmap larger by padding_1 on every side. The radius is half the shorter side
     * using integer division, so a 101x80 source gives 40.
     */
    private fun Bitmap.addCircleBorder(): Bitmap {
        val context =
            SelriVioApplication.instance.applicationContext
        val padding = context.resources.getDimension(R.dimen.padding_1)
        val w = width
        val h = height
        val radius = Math.min(h / 2, w / 2)
        val output = Bitmap.createBitmap(
            w + (2 * padding).toInt(),
            h + (2 * padding).toInt(),
            Bitmap.Config.ARGB_4444
        )
        val p = Paint()
        p.isAntiAlias = true
        val c = Canvas(output)
        // Starts from a fully transparent canvas, so everything outside the circle stays clear.
        c.drawARGB(0, 0, 0, 0)
        p.style = Paint.Style.FILL
        c.drawCircle(w / 2.0f + padding, h / 2.0f + padding, radius.toFloat(), p)
        // SRC_IN keeps the source pixels only where the filled circle was drawn. The xfermode is
        // cleared afterwards so the ring stroke draws normally on top.
        p.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        c.drawBitmap(this, padding, padding, p)
        p.xfermode = null
        p.style = Paint.Style.STROKE
        p.color = context.resources.getColor(R.color.red_dark)
        p.strokeWidth = context.resources.getDimension(R.dimen.padding_05)
        c.drawCircle(w / 2.0f + padding, h / 2.0f + padding, radius.toFloat(), p)
        return output
    }

    /**
     * Download image from given url, store it locally and return the stored bitmap.
     */
    fun downloadImage(urlString: String, imageName: String, folder: String): Bitmap? {
        // Declared outside the try so the finally block can close the response body on every path.
        var response: Response? = null
        try {
            // The cache is looked up by the URL. The hit comes from loadLocalBitmap's default, so
            // it is already clipped to a circle with a white ring.
            val bmp = LocalImageLoader.loadLocalBitmap(urlString)
            if (bmp != null) {
                return bmp
            }
            val builder = Request.Builder()
            builder.url(urlString)
            val request = builder.build()
            response = createHttpClient().newCall(request).execute()
            // A missing response counts as 404, so nothing is decoded.
            val statusCode = response?.code() ?: 404
            // Only a 200 response is decoded and saved. Any other code falls through to the final
            // local reread.
            if (statusCode == 200) {
                val options = BitmapFactory.Options()
                options.inDither = false
                options.inPurgeable = true
                options.inInputShareable = true
                options.inMutable = true
                val bitmap = BitmapFactory.decodeStream(response!!.body().byteStream(), null, options)
                ImageFileCache.saveBitmap(bitmap, imageName, folder)
            }
        } catch (e: Exception) {
            AppLogger.logError(ImageDownloader::class.java.simpleName, e)
        } finally {
            try {
                if (response != null) {
                    response.body().close()
                }
            } catch (e: Exception) {
                AppLogger.logError(ImageDownloader::class.java.simpleName, e)
            }
        }
        // The result always comes from local storage rather than from the decoded download. A
        // successful save therefore comes back circular, and if nothing was stored the result is
        // null.
        return LocalImageLoader.loadLocalBitmap(urlString)
    }

    /**
     * Reads the cached file directly. For example, the path "a/b.png" opens "images_ab.png". The
     * circular border is applied only when addBorder is set, and a null path returns null at once.
     */
    fun loadCachedImage(path: String?, addBorder: Boolean): Bitmap? {
        var bitmap: Bitmap? = null
        if (path == null) {
            return null
        }
        val name = "images_" + path.replace("/", "")
        val context =
            SelriVioApplication.instance.applicationContext
        try {
            val options = BitmapFactory.Options()
            options.inDither = false
            options.inPurgeable = true
            options.inInputShareable = true
            options.inMutable = true
            val stream = try {
                context.openFileInput(name)
            } catch (e: FileNotFoundException) {
                AppLogger.logError(
                    ImageDownloader::class.java.simpleName,
                    e
                )
                null
            }
            if (stream != null) {
                try {
                    bitmap = BitmapFactory.decodeFileDescriptor(stream.fd, null, options)
                    if (addBorder) {
                        // The border is added only when decoding produced a bitmap, because
                        // decodeFileDescriptor returns null for data it cannot decode.
                        bitmap?.let {
                            bitmap = bitmap!!.addCircleBorder()
                        }
                    }
                } catch (e: IOException) {
                    AppLogger.logError(ImageDownloader::class.java.simpleName, e)
                } finally {
                    try {
                        stream.close()
                    } catch (e: IOException) {
                        AppLogger.logError(
                            ImageDownloader::class.java.simpleName,
                            e
                        )
                    }
                }
            }
            return bitmap
        } catch (e: OutOfMemoryError) {
            AppLogger.logError(ImageDownloader::class.java.simpleName, Exception(e))
            return bitmap
        }
    }

    /**
     * Starts from true and reports false only when there is no active network or it is not
     * CONNECTED. If the lookup throws, it still reports true.
     */
    fun isNetworkConnected(context: Context): Boolean {
        var isConnected = true //We assume that the network is connected
        try {
            val cm =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkInfo = cm.activeNetworkInfo
            if (networkInfo == null || networkInfo.state != NetworkInfo.State.CONNECTED) {
                isConnected = false
            }
        } catch (e: Exception) {
            AppLogger.logError(ImageDownloader::class.java.simpleName, e)
        }
        return isConnected
    }

    /**
     * Checks only that the file exists under filesDir with the same naming as the loaders. It does
     * not check that the file can be decoded.
     */
    fun isImageCached(path: String?): Boolean {
        try {
            if (path == null) {
                return false
            }
            val context = SelriVioApplication.instance.applicationContext
            val internalFilesDirectory = context.filesDir.path
            var file = path
            if (file.contains("/")) {
                file = file.replace("/", "")
            }
            val fileName = "images_$file"
            val targetPath = File(internalFilesDirectory, fileName)
            return targetPath.exists()
        } catch (e: Exception) {
            AppLogger.logError(ImageDownloader::class.java.simpleName, e)
        }
        return false
    }
}
