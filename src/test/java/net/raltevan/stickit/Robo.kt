package net.raltevan.stickit

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.widget.TextView
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Runs the main looper until the app's background work has come back and [done] holds. */
fun waitFor(what: String = "condition", seconds: Int = 60, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(10)
    }
    fail("timed out waiting for $what")
}

fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()

fun Dialog.title(): String? =
    findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text?.toString()

fun Dialog.message(): String? = findViewById<TextView>(android.R.id.message)?.text?.toString()

/** A bitmap of one colour with a square of another, so that frames can be told apart. */
fun testBitmap(w: Int, h: Int, bg: Int = Color.RED, fg: Int = Color.BLUE): Bitmap =
    Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply {
        eraseColor(bg)
        for (x in w / 4 until w / 2) for (y in h / 4 until h / 2) setPixel(x, y, fg)
    }
