/*
 * Shared Robolectric helpers for the tests. They run the main looper until background work lands,
 * and build test bitmaps, PNG, WebP and GIF bytes and file URIs. They also seed packs through
 * PackStore, start the two activities, and reach into dialogs and the pack row. Conversions and
 * pack loads finish off the main thread and post their results to it, so nearly every check goes
 * through waitFor.
 */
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
    // Idles the main looper every 10 ms so that posted results run, and checks done after each
    // pass. After the timeout the test fails with the given label.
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
        // The second colour fills x from w/4 to w/2 and y from h/4 to h/2, both exclusive. For
        // 300x150 that is columns 75–149 and rows 37–74.
        for (x in w / 4 until w / 2) for (y in h / 4 until h / 2) setPixel(x, y, fg)
    }

val app: android.app.Application get() = org.robolectric.RuntimeEnvironment.getApplication()

/** Packs as saves leave them: [n] stickers of one encoded still, through PackStore. */
fun seedStickers(n: Int): Pack {
    val enc = StickerEncoder.encode(Clip(listOf(testBitmap(64, 64)), intArrayOf(0), 1000), Fit.FIT)
    var pack: Pack? = null
    // Each add goes through PackStore as a save would, with adds spaced at least 2 ms apart. The
    // pack from the last add is returned, so n must be at least 1 or the !! throws.
    repeat(n) { pack = PackStore.addSticker(app, enc); Thread.sleep(2) }
    return pack!!
}

/**
 * commit writes synchronously, so the flag is stored before the activity under test reads it.
 */
fun helpSeen() = app.getSharedPreferences("stickit", 0).edit().putBoolean("helpSeen", true).commit()

fun startMain(intent: android.content.Intent? = null): MainActivity =
    org.robolectric.Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

/** The first pack row once the list shows one. */
fun MainActivity.row(): net.raltevan.stickit.databinding.ItemPackBinding {
    val list = findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.list)
    // The list fills asynchronously, so this waits until a holder exists at position 0.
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

fun fileUri(name: String, bytes: ByteArray): android.net.Uri =
    android.net.Uri.fromFile(java.io.File(app.cacheDir, name).apply { writeBytes(bytes) })

fun Bitmap.encoded(format: Bitmap.CompressFormat): ByteArray =
    java.io.ByteArrayOutputStream().also { compress(format, 90, it) }.toByteArray()

/** An animated GIF of [frames] 8x8 frames of one colour each, [delayCs] hundredths of a second apart. */
fun gif(frames: Int, delayCs: Int): ByteArray {
    val o = java.io.ByteArrayOutputStream()
    // Writes a 16-bit value low byte first, since GIF fields are little-endian.
    fun le(v: Int) { o.write(v and 0xFF); o.write(v shr 8) }
    o.write("GIF89a".toByteArray()); le(8); le(8); o.write(0xF6); o.write(0); o.write(0)
    // Writes 128 three-byte entries, each different from the others.
    repeat(128) { o.write(it * 2); o.write(255 - it * 2); o.write(128) }
    repeat(frames) { f ->
        o.write(0x21); o.write(0xF9); o.write(4); o.write(0); le(delayCs); o.write(0); o.write(0)
        o.write(0x2C); le(0); le(0); le(8); le(8); o.write(0)
        // LZW with 8-bit codes (clear 128, end 129): every pixel a literal code.
        o.write(7); o.write(66); o.write(128); repeat(64) { o.write(f % 128) }; o.write(129); o.write(0)
    }
    o.write(0x3B)
    return o.toByteArray()
}

fun startCreate(intent: android.content.Intent): CreateActivity =
    org.robolectric.Robolectric.buildActivity(CreateActivity::class.java, intent).setup().get()

fun open(uri: android.net.Uri) = android.content.Intent(app, CreateActivity::class.java).setData(uri)

/** Waits for the conversion to end and returns the status line. */
fun CreateActivity.converted(): String {
    // Conversion is over when save becomes enabled or the status reports failure. A status that
    // reaches neither times out after 60 s.
    waitFor("conversion") { b.save.isEnabled || b.status.text.startsWith("Couldn't") }
    return b.status.text.toString()
}
