/*
 * Checks StickerEncoder, WebpNative and MediaImport against real WebP bytes. It covers encoded
 * stills and effects animations, a hand-built two-frame file decoded pixel by pixel, and which
 * WebP files count as ready stickers. It also covers how file kinds are sniffed and the repair of
 * single-frame stickers. decodeAll is the reader the pixel test relies on.
 */
package net.raltevan.stickit

import android.graphics.Bitmap
import android.graphics.Color
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StickerEncoderTest {

    private val still = Clip(listOf(testBitmap(300, 150)), intArrayOf(0), 1000)

    private fun decodeAll(bytes: ByteArray): List<Pair<IntArray, Int>> {
        val h = WebpNative.decOpen(bytes)
        assertTrue(h != 0L)
        try {
            val (w, ht) = WebpNative.decInfo(h)
            // Reads frames until decNext returns a negative value, pairing each pixel buffer with
            // the returned time. A fresh buffer per frame keeps earlier frames intact.
            return generateSequence {
                val px = IntArray(w * ht)
                WebpNative.decNext(h, px).takeIf { it >= 0 }?.let { px to it }
            }.toList()
        } finally {
            WebpNative.decClose(h)
        }
    }

    @Test
    fun stillClipBecomesTwoFrameStickerWithinLimit() {
        val enc = StickerEncoder.encode(still, Fit.FIT)
        assertTrue(enc.bytes.size <= StickerEncoder.LIMIT)
        assertEquals(2, enc.frames)
        assertEquals(2, StickerEncoder.frameCount(enc.bytes))
        val h = WebpNative.decOpen(enc.bytes)
        assertEquals(listOf(512, 512, 2), WebpNative.decInfo(h).toList())
        WebpNative.decClose(h)
        // A single still becomes two 512x512 frames, and the reported duration is 2000 ms rather
        // than the clip's 1000.
        assertEquals(2000, enc.durationMs)
    }

    @Test
    fun effectsAnimationEncodesAllFrames() {
        val clip = Effects.animate(testBitmap(200, 200), Motion.BOUNCE, Deco.HEARTS)
        assertEquals(24, clip.frames.size)
        val enc = StickerEncoder.encode(clip, Fit.FIT)
        assertEquals(24, enc.frames)
        assertEquals(24, StickerEncoder.frameCount(enc.bytes))
    }

    @Test
    fun decodedPixelsMatchEncodedColourAndAlpha() {
        // The left half is opaque with channels 0x20, 0x80 and 0xE0, and the right half is fully
        // transparent. The green frame follows at 500 ms, and the file ends at 1000 ms.
        val px = IntArray(512 * 512) { if (it % 512 < 256) 0xFF2080E0.toInt() else 0x00000000 }
        val h = WebpNative.encOpen(512, 512, true)
        assertTrue(WebpNative.encAdd(h, px, 0, 90f, 4))
        assertTrue(WebpNative.encAdd(h, IntArray(512 * 512) { Color.GREEN }, 500, 90f, 4))
        val bytes = WebpNative.encFinish(h, 1000)!!
        WebpNative.encClose(h)

        val frames = decodeAll(bytes)
        // decNext reports each frame's end: 500 for the frame added at 0, and 1000 for the last
        // one.
        assertEquals(listOf(500, 1000), frames.map { it.second })
        val opaque = frames[0].first[100 * 512 + 100]
        assertEquals(0xFF, opaque ushr 24)
        for ((shift, want) in listOf(16 to 0x20, 8 to 0x80, 0 to 0xE0))
            // Quality 90 is lossy, so each colour channel may differ from the input by up to 8.
            assertTrue(abs((opaque shr shift and 0xFF) - want) <= 8)
        assertEquals(0, frames[0].first[100 * 512 + 400] ushr 24)
        assertEquals(0, WebpNative.decOpen("not a webp".toByteArray()))
    }

    private fun stillWebp(size: Int) = testBitmap(size, size).encoded(Bitmap.CompressFormat.WEBP_LOSSLESS)

    private fun uriOf(bytes: ByteArray) = fileUri("input", bytes)

    @Test
    fun readyStickerKeepsOnlyAnimated512Webp() {
        val sticker = StickerEncoder.encode(still, Fit.FILL).bytes
        // A ready sticker comes back byte for byte. A single-frame 512 WebP and a two-frame
        // 256x256 one are both rejected.
        val kept = MediaImport.readySticker(app, uriOf(sticker))
        assertNotNull(kept)
        assertEquals(sticker.toList(), kept!!.bytes.toList())
        assertEquals(2, kept.frames)
        assertNull(MediaImport.readySticker(app, uriOf(stillWebp(512))))

        val small = WebpNative.encOpen(256, 256, true)
        WebpNative.encAdd(small, IntArray(256 * 256) { Color.RED }, 0, 80f, 4)
        WebpNative.encAdd(small, IntArray(256 * 256) { Color.BLUE }, 100, 80f, 4)
        val wrongSize = WebpNative.encFinish(small, 200)!!
        WebpNative.encClose(small)
        assertNull(MediaImport.readySticker(app, uriOf(wrongSize)))
    }

    @Test
    fun kindIsSniffedWhenTheTypeSaysNothing() {
        val webm = byteArrayOf(0x1A, 0x45, 0xDF.toByte(), 0xA3.toByte()) + ByteArray(12)
        // The file URI named input carries no type, so the leading bytes decide. These four give
        // VIDEO, WebP bytes give WEBP, and unrecognised bytes fall back to IMAGE.
        assertEquals(Kind.VIDEO, MediaImport.kindOf(app, uriOf(webm)))
        assertEquals(Kind.WEBP, MediaImport.kindOf(app, uriOf(stillWebp(16))))
        assertEquals(Kind.IMAGE, MediaImport.kindOf(app, uriOf(ByteArray(16))))
    }

    @Test
    fun repairStillTurnsStillWebpIntoMovingOne() {
        val stillBytes = stillWebp(300)
        assertEquals(1, StickerEncoder.frameCount(stillBytes))
        val fixed = StickerEncoder.repairStill(stillBytes)!!
        assertEquals(2, StickerEncoder.frameCount(fixed))
        // Bytes that are not WebP give null rather than an exception.
        assertNull(StickerEncoder.repairStill("junk".toByteArray()))
    }
}
