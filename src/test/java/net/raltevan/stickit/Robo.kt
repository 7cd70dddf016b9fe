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

val app: android.app.Application get() = org.robolectric.RuntimeEnvironment.getApplication()

/** Packs as saves leave them: [n] stickers of one encoded still, through PackStore. */
fun seedStickers(n: Int): Pack {
    val enc = StickerEncoder.encode(Clip(listOf(testBitmap(64, 64)), intArrayOf(0), 1000), Fit.FIT)
    var pack: Pack? = null
    repeat(n) { pack = PackStore.addSticker(app, enc); Thread.sleep(2) }
    return pack!!
}

fun helpSeen() = app.getSharedPreferences("stickit", 0).edit().putBoolean("helpSeen", true).commit()

fun startMain(intent: android.content.Intent? = null): MainActivity =
    org.robolectric.Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

/** The first pack row once the list shows one. */
fun MainActivity.row(): net.raltevan.stickit.databinding.ItemPackBinding {
    val list = findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.list)
    waitFor("a pack row") { list.findViewHolderForAdapterPosition(0) != null }
    return (list.findViewHolderForAdapterPosition(0) as MainActivity.PackAdapter.VH).v
}

fun MainActivity.buttons(): List<String> = row().buttons.let { b ->
    (0 until b.childCount).map { (b.getChildAt(it) as android.widget.Button).text.toString() }
}

fun MainActivity.waitButton(text: String): android.widget.Button {
    waitFor("button $text") { buttons().contains(text) }
    val b = row().buttons
    return (0 until b.childCount).map { b.getChildAt(it) as android.widget.Button }.first { it.text == text }
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Clicks a button of the dialog on top; dialogs post their clicks. */
fun clickDialog(which: Int) {
    (latestDialog() as androidx.appcompat.app.AlertDialog).getButton(which).performClick()
    idle()
}
