package net.raltevan.stickit

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.RectF
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.min

/**
 * Frames -> animated webp: 512x512 canvas, at most LIMIT bytes, at least 2 frames.
 * Attempts run from best to worst quality; the first that comes in under the
 * byte limit wins.
 */
object StickerEncoder {

    const val SIZE = 512
    const val LIMIT = 506880
    /** Pixels of margin kept free around the subject in FIT mode. */
    private const val MARGIN = 16

    private data class Attempt(val quality: Float, val maxFps: Int, val scale: Float)

    // The last three tiers also shrink the artwork toward the canvas center.
    private val attempts = listOf(
        Attempt(80f, 20, 1.00f), Attempt(70f, 15, 1.00f), Attempt(55f, 15, 1.00f),
        Attempt(50f, 12, 1.00f), Attempt(40f, 10, 1.00f), Attempt(30f, 10, 0.85f),
        Attempt(25f, 8, 0.75f), Attempt(15f, 6, 0.60f)
    )

    fun encode(clip: Clip, fit: Fit, progress: (String) -> Unit = {}): Encoded {
        var last: Encoded? = null
        attempts.forEachIndexed { i, a ->
            progress(if (i == 0) "Converting..." else "Compressing (${i + 1})...")
            val encoded = encodeOnce(clip, fit, a)
            last = encoded
            // A still result throws at once instead of moving on to the next tier.
            check(frameCount(encoded.bytes) >= 2) { "encoder produced a still image" }
            if (encoded.bytes.size <= LIMIT) return encoded
        }
        // Reached only when every tier exceeds LIMIT.
        error("too big even at lowest quality: ${last?.bytes?.size}")
    }

    private fun encodeOnce(clip: Clip, fit: Fit, a: Attempt): Encoded {
        val bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Native animated-webp encoder handle; closed on every path.
        val handle = WebpNative.encOpen(SIZE, SIZE, true)
        check(handle != 0L) { "encoder" }
        try {
            // Stills always get two frames and a 2000 ms total.
            val lastMs = if (clip.isStill) 2000 else clip.totalMs
            val times = if (clip.isStill) intArrayOf(0, 1000) else clip.startMs
            val step = 1000 / a.maxFps

            val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
            val px = IntArray(SIZE * SIZE)
            var framesIn = 0
            var prev = -step
            var firstFrame: Bitmap? = null

            for (i in times.indices) {
                val t = times[i]
                // Frames closer than step to the last kept one are dropped. At 20 fps (step 50
                // ms), starts 0, 30, 60 and 100 keep 0 and 60. Index 0 is always kept.
                if ((t - prev) < step && i != 0) continue                 // fps downsample
                val bmp = clip.frames[if (clip.isStill) 0 else i]
                canvas.drawColor(0, PorterDuff.Mode.CLEAR)                // clear, no realloc
                canvas.drawBitmap(bmp, null, dest(bmp, fit, a.scale), paint)
                bitmap.getPixels(px, 0, SIZE, 0, 0, SIZE, SIZE)           // into reused buffer
                // A still clip feeds the same bitmap at 0 and 1000 ms, so without this the two
                // frames would be identical.
                if (framesIn == 1) nudge(px)                              // keep frame 2 distinct from frame 1
                check(WebpNative.encAdd(handle, px, t, a.quality, 4)) { "encAdd" }
                if (firstFrame == null)
                    firstFrame = bitmap.copy(Bitmap.Config.ARGB_8888, false)
                framesIn++
                prev = t
            }

            // For a still, prev is 1000, so dur = max(2000, 1040) = 2000.
            val dur = maxOf(lastMs, prev + 40)                            // end at least 40 ms past the last frame
            val webp = WebpNative.encFinish(handle, dur) ?: error("assemble")
            // Index 0 is never skipped, so firstFrame is set whenever times is non-empty.
            return Encoded(webp, framesIn, dur, firstFrame!!)
        } finally {
            WebpNative.encClose(handle)
        }
    }

    /** Alters the first pixel: raises a low alpha by 48, otherwise flips bits
     *  in the color channels. */
    private fun nudge(px: IntArray) {
        val p = px[0]
        val a = p ushr 24
        // E.g. alpha 16 becomes 64; alpha 128 or more keeps its alpha and has its RGB bits
        // flipped.
        px[0] = if (a < 128) (p and 0x00FFFFFF) or ((a + 48) shl 24) else p xor 0x303030
    }

    /** 0 when undecodable, else frame count. */
    fun frameCount(bytes: ByteArray): Int {
        val h = WebpNative.decOpen(bytes)
        if (h == 0L) return 0
        return try { WebpNative.decInfo(h)[2] } finally { WebpNative.decClose(h) }
    }

    /** Re-encode a still image as an animated webp; null if it can't be decoded or still comes out still. */
    fun repairStill(bytes: ByteArray): ByteArray? {
        val bmp0 = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
        // Non-square input is stretched to 512x512, not letterboxed.
        val bmp = if (bmp0.width == SIZE && bmp0.height == SIZE) bmp0
            else Bitmap.createScaledBitmap(bmp0, SIZE, SIZE, true)
        val clip = Clip(listOf(bmp.copy(Bitmap.Config.ARGB_8888, false)), intArrayOf(0), 1000)
        // When every tier exceeds LIMIT, encode throws, and that exception is not turned into null
        // here.
        val encoded = encode(clip, Fit.FILL)
        return if (frameCount(encoded.bytes) >= 2) encoded.bytes else null
    }

    private fun dest(src: Bitmap, fit: Fit, scale: Float): RectF {
        val usable = (SIZE - 2 * MARGIN).toFloat()
        val base = when (fit) {
            // FIT keeps MARGIN free on every side; FILL covers the whole canvas and the overflow
            // falls outside it. E.g. 300x150 in FIT: k = min(480/300, 480/150) = 1.6, drawn at
            // 480x240 from (16,136).
            Fit.FIT -> min(usable / src.width, usable / src.height)
            Fit.FILL -> max(SIZE.toFloat() / src.width, SIZE.toFloat() / src.height)
        }
        val k = base * scale
        val w = src.width * k
        val h = src.height * k
        return RectF((SIZE - w) / 2f, (SIZE - h) / 2f, (SIZE + w) / 2f, (SIZE + h) / 2f)
    }

    /** 96px clean PNG for the pack tray icon. */
    fun trayIcon(frame: Bitmap): ByteArray {
        val bmp = Bitmap.createScaledBitmap(frame, 96, 96, true)
        return ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            .toByteArray()
    }
}
