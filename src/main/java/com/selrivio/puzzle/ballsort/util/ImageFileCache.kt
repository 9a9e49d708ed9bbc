/*
 * Saves bitmaps to, and checks for them in, the app's private files directory. File names are the
 * folder, an underscore, then the given name with every slash removed. Both functions build names
 * the same way, so a name saved with saveBitmap is found by hasCachedFile. Exceptions are logged
 * and never rethrown: the check returns false and a failed save leaves no sign to the caller.
 */
package com.selrivio.puzzle.ballsort.util

import android.content.Context
import android.graphics.Bitmap
import com.selrivio.puzzle.ballsort.SelriVioApplication
import com.selrivio.puzzle.ballsort.util.AppLogger.logError
import java.io.File

object ImageFileCache {
    fun hasCachedFile(name: String?, folder: String): Boolean {
        if (name == null) return false
        return try {
            val context = SelriVioApplication.instance.applicationContext
            val path = context.filesDir.path
            // e.g. folder "puzzles" and name "a/b.png" give "puzzles_ab.png".
            val cleanedImageFileName =
                StringBuilder(folder).append("_").append(if (name.contains("/")) name.replace(
                    "/",
                    ""
                ) else name).toString()
            val f = File(path, cleanedImageFileName)
            // Only checks that the file exists, not that it holds a readable image.
            f.exists()
        } catch (ex: Exception) {
            logError(ImageDownloader::class.java.simpleName, ex)
            false
        }
    }

    fun saveBitmap(bitmap: Bitmap?, fileName: String, folder: String) {
        val context = SelriVioApplication.instance.applicationContext
        val cleanedImageFileName =
            if (fileName.contains("/")) fileName.replace("/", "") else fileName
        try {
            var imagePath = folder
            imagePath += "_" + cleanedImageFileName
            // A null bitmap writes nothing and opens no file.
            if (context.filesDir != null && bitmap != null) {
                val outputStream = context.openFileOutput(imagePath, Context.MODE_PRIVATE)
                // The type is the text after the last dot. With no dot, lastIndexOf gives -1, so
                // the whole name is compared and the image is saved as JPEG.
                val type =
                    imagePath.substring(imagePath.lastIndexOf(".") + 1)
                // Only a png extension, in any case, gives PNG; every other extension gives JPEG
                // at quality 70. PNG is lossless and ignores the quality value.
                if (type.equals("png", ignoreCase = true)) bitmap.compress(
                    Bitmap.CompressFormat.PNG,
                    70,
                    outputStream
                ) else bitmap.compress(Bitmap.CompressFormat.JPEG, 70, outputStream)
                outputStream.close()
            }
        } catch (ex: Exception) {
            logError(ImageDownloader::class.java.simpleName, ex)
        }
    }
}
