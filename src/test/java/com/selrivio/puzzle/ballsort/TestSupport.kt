package com.selrivio.puzzle.ballsort

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.selrivio.puzzle.ballsort.database.AppDatabaseHelper
import com.selrivio.puzzle.ballsort.database.PrefDao
import com.selrivio.puzzle.ballsort.database.PuzzleRepository
import com.selrivio.puzzle.ballsort.user.UserHelper
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.TimeUnit

/** Shared steps of the tests: a fresh database and fresh servers, looper time, screenshots. */
object TestSupport {
    const val PUZZLE_SERVER = "stubs/data/puzzle-server.json"

    /** Each test gets its own database and servers seeded from the sample data. */
    fun reset() {
        val field = AppDatabaseHelper::class.java.getDeclaredField("instance")
        field.isAccessible = true
        (field.get(null) as AppDatabaseHelper?)?.close()
        field.set(null, null)
        FirebaseDatabase.getInstance().load(File(PUZZLE_SERVER).readText())
        FirebaseFirestore.getInstance().load("{}")
        FirebaseRemoteConfig.getInstance().load("{}")
    }

    fun idle(millis: Long = 0) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS)
    }

    /** Runs the main looper, and lets background work go on, until the condition holds. */
    fun waitUntil(what: String, condition: () -> Boolean) {
        repeat(300) {
            if (condition()) return
            idle(50)
            Thread.sleep(5)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /** Stores the sample puzzles as the app's own start does when the bundled sets can't be read. */
    fun storePuzzles() {
        val app = SelriVioApplication.instance
        PrefDao.putBoolean(app, "PREF_IS_DEFAULT_PUZZLES_SET_ONE_DONE", true)
        PrefDao.putBoolean(app, "PREF_IS_DEFAULT_PUZZLES_SET_EIGHT_DONE", true)
        UserHelper.downSyncPuzzles(true)
        waitUntil("puzzles") { PuzzleRepository.getLatestModificationTime() > 0 }
    }

    fun nextStarted(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    /** Draws the activity's window to target/screens/<name>.png and prints the screen's name. */
    fun screenshot(activity: Activity, name: String) {
        val root = activity.window.decorView.rootView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val dir = File("target/screens").apply { mkdirs() }
        File(dir, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: $name")
    }
}
