/*
 * Drives CreateActivity under Robolectric with generated images, GIFs, a shadowed video and WebP
 * files. It checks the status line, the chosen kind, which option groups show, and what a save
 * writes to PackStore. Each test opens a file through open and startCreate, then blocks on
 * converted until the background conversion reports. Status strings are matched as regular
 * expressions because the size part varies.
 */
package net.raltevan.stickit

import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class CreateActivityTest {

    private fun assertStatus(regex: String, status: String) = assertTrue(status, Regex(regex).matches(status))

    /**
     * Reads the private field named encoded by reflection, so renaming that field or changing its
     * type away from Encoded breaks the fill test.
     */
    private fun CreateActivity.firstFrame() =
        (javaClass.getDeclaredField("encoded").apply { isAccessible = true }.get(this) as Encoded).firstFrame

    private fun ChipGroup.pick(label: String) {
        (0 until childCount).map { getChildAt(it) as Chip }.first { it.text == label }.performClick()
    }

    @Test
    fun stillPngAndJpegBecomeTwoFrameStickers() {
        // A 300x150 picture, wider than tall, is tried in both formats. Each must land on the
        // still-image path, with seven motion chips and four decoration chips.
        for ((name, format) in listOf("a.png" to Bitmap.CompressFormat.PNG, "b.jpg" to Bitmap.CompressFormat.JPEG)) {
            val a = startCreate(open(fileUri(name, testBitmap(300, 150).encoded(format))))
            assertStatus("""Still image \(pick a motion to animate it\) · \d+KB""", a.converted())
            assertEquals(Kind.IMAGE, a.kind)
            assertEquals(View.VISIBLE, a.b.effectsBox.visibility)
            assertEquals(7, a.b.motionChips.childCount)
            assertEquals(4, a.b.decoChips.childCount)
        }
    }

    @Test
    fun motionAndDecorationAnimateTheStill() {
        val a = startCreate(open(fileUri("a.png", testBitmap(200, 200).encoded(Bitmap.CompressFormat.PNG))))
        a.converted()
        a.b.motionChips.pick("Bounce")
        // Picking a motion turns the still into 24 frames over 2.0 s, which is twelve per second.
        // Adding a decoration keeps the same length and count.
        assertStatus("""2\.0 s, 24 frames · \d+KB""", a.converted())
        a.b.decoChips.pick("Sparkles")
        assertStatus("""2\.0 s, 24 frames · \d+KB""", a.converted())
        assertEquals(Motion.BOUNCE to Deco.SPARKLES, a.motion to a.deco)
    }

    @Test
    fun fillCoversTheCanvasThatWholeLeavesClear() {
        val a = startCreate(open(fileUri("a.png", testBitmap(300, 150).encoded(Bitmap.CompressFormat.PNG))))
        a.converted()
        // The 300x150 picture is twice as wide as tall, so when it is fitted whole into the square
        // canvas the top-left corner stays transparent (alpha 0). FILL covers the canvas and makes
        // that pixel opaque.
        assertEquals(0, a.firstFrame().getPixel(0, 0) ushr 24)
        a.b.fitFill.performClick()
        a.converted()
        assertEquals(Fit.FILL, a.fit)
        assertEquals(0xFF, a.firstFrame().getPixel(0, 0) ushr 24)
    }

    @Test
    fun gifFramesAndDelaysAreKept() {
        val a = startCreate(open(fileUri("a.gif", gif(3, 20))))
        // Three frames of 20 hundredths of a second each give 0.6 s.
        assertStatus("""0\.6 s, 3 frames · \d+KB""", a.converted())
        assertEquals(Kind.GIF, a.kind)
    }

    @Test
    fun longGifIsCappedAtEightSecondsAndHundredFrames() {
        val a = startCreate(open(fileUri("a.gif", gif(250, 4))))
        // 250 frames at 4 hundredths each would last 10 s; the result is cut to 8.0 s and 100
        // frames.
        assertStatus("""8\.0 s, 100 frames · \d+KB""", a.converted())
    }

    @Test
    fun videoIsTrimmedAndSampled() {
        // The header bytes only let the file be taken for a video. Its duration, size and frames
        // all come from the shadow retriever set up below.
        val uri = fileUri("clip.mp4", byteArrayOf(0, 0, 0, 24) + "ftypmp42".toByteArray() + ByteArray(16))
        val ds = DataSource.toDataSource(app, uri)
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_DURATION, "10000")
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640")
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360")
        val frames = listOf(testBitmap(512, 288), testBitmap(512, 288, android.graphics.Color.GREEN))
        // Registers a frame for every millisecond of the 10 s clip, switching between the red and
        // green bitmap every 500 ms, so sampled frames differ.
        for (ms in 0..10000) ShadowMediaMetadataRetriever.addScaledFrame(ds, ms * 1000L, 512, 288, frames[ms / 500 % 2])

        val a = startCreate(open(uri))
        // The first load covers 0 to 4 s. The expected 49 frames for 4 s, and 97 for 8 s after the
        // trim, are each twelve per second plus one.
        assertStatus("""4\.0 s, 49 frames · \d+KB""", a.converted())
        assertEquals(View.VISIBLE, a.b.trimBox.visibility)
        assertEquals("Clip: 0.0 to 4.0 s (max 8 s)", a.b.trimLabel.text.toString())

        a.b.trim.values = listOf(1f, 10f)
        // Asking for 1 to 10 s is pulled back to 1 to 9 s, which keeps the span within the 8 s
        // limit.
        assertEquals(listOf(1f, 9f), a.b.trim.values)
        assertEquals("Clip: 1.0 to 9.0 s (max 8 s)", a.b.trimLabel.text.toString())
        // A touch released on the slider reloads the chosen 8 s.
        val s = a.b.trim
        val t = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            // Down and up share one timestamp and land at the right end of the track at
            // mid-height, so the slider receives a complete tap.
            s.dispatchTouchEvent(MotionEvent.obtain(t, t, action, s.width - s.paddingRight.toFloat(), s.height / 2f, 0))
        assertStatus("""8\.0 s, 97 frames · \d+KB""", a.converted())
    }

    @Test
    fun webpKeptWhenAlreadyASticker() {
        // A 300x300 still encoded by StickerEncoder itself is kept as a ready sticker. A plain
        // lossless WebP of the same size is not kept; it goes through the still-image path with
        // the fit choice shown.
        val sticker = StickerEncoder.encode(Clip(listOf(testBitmap(300, 300)), intArrayOf(0), 1000), Fit.FILL).bytes
        val a = startCreate(open(fileUri("s.webp", sticker)))
        assertStatus("""Already a sticker, kept as is · \d+KB""", a.converted())
        assertEquals(View.GONE, a.b.fitGroup.visibility)

        val other = startCreate(open(fileUri("o.webp", testBitmap(300, 300).encoded(Bitmap.CompressFormat.WEBP_LOSSLESS))))
        assertStatus("""Still image \(pick a motion to animate it\) · \d+KB""", other.converted())
        assertEquals(Kind.WEBP, other.kind)
        assertEquals(View.VISIBLE, other.b.fitGroup.visibility)
    }

    @Test
    fun unconvertibleFileAndEmptyShare() {
        val a = startCreate(open(fileUri("notes.txt", "just some text, not a picture".toByteArray())))
        assertTrue(a.converted().startsWith("Couldn't convert this file ("))
        assertTrue(!a.b.save.isEnabled)

        // A share that has a type but no EXTRA_STREAM gives nothing to open, and the activity
        // finishes.
        val share = startCreate(Intent(Intent.ACTION_SEND).setType("image/png"))
        assertTrue(share.isFinishing)
    }

    /**
     * Shares a PNG through ACTION_SEND as another app would, saves it, waits for the activity to
     * finish and returns the activity it started next.
     */
    private fun saveShared(name: String): Intent {
        val png = testBitmap(300, 150).encoded(Bitmap.CompressFormat.PNG)
        val a = startCreate(Intent(Intent.ACTION_SEND).setType("image/png")
            .putExtra(Intent.EXTRA_STREAM, fileUri(name, png)))
        a.converted()
        a.b.save.performClick()
        waitFor("save") { a.isFinishing }
        return shadowOf(a).nextStartedActivity
    }

    @Test
    fun savesFillTheLastPackThenStartANewOne() {
        val first = saveShared("1.png")
        val pack = PackStore.load(app).single()
        assertEquals(MainActivity::class.java.name, first.component?.className)
        assertEquals(pack.id, first.getStringExtra(MainActivity.EXTRA_SAVED_PACK))
        assertEquals("Stickit", pack.name)
        // The first save leaves a pack of one sticker at version 2, with a 96x96 tray image and a
        // change notice on a metadata URI.
        assertEquals(2, pack.version)
        val tray = android.graphics.BitmapFactory.decodeFile(PackStore.file(app, pack.id, pack.trayFile).path)
        assertEquals(96 to 96, tray.width to tray.height)
        assertTrue(shadowOf(app.contentResolver).notifiedUris.any { it.uri.toString().endsWith("/metadata") })

        saveShared("2.png")
        assertEquals(listOf(2), PackStore.load(app).map { it.stickers.size })
        // Two saved stickers plus 28 seeded ones make 30, which fills the pack. The third save
        // therefore opens a second pack named Stickit 2 and reports that pack's id.
        seedStickers(28)
        assertTrue(PackStore.load(app).single().isFull)

        val third = saveShared("3.png")
        val packs = PackStore.load(app)
        assertEquals(listOf("Stickit" to 30, "Stickit 2" to 1), packs.map { it.name to it.stickers.size })
        assertEquals(packs[1].id, third.getStringExtra(MainActivity.EXTRA_SAVED_PACK))
    }
}
