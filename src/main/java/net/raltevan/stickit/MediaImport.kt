/*
 * Turns a picked content URI into a Clip of ARGB_8888 frames no larger than MAX_SIDE on either
 * side, with per-frame start times and a total duration capped at MAX_MS. kindOf picks a Kind from
 * the resolver's MIME type or the file's leading bytes, and load hands that Kind to a still, GIF,
 * WebP or video decoder. Every decoder routes each frame through shrink, and the GIF and WebP
 * paths pass their result through thin to hold the frame count at MAX_FRAMES. readySticker
 * separately checks whether a file already is an animated WebP matching StickerEncoder's size,
 * byte limit and timing, and returns it with its first frame.
 */
package net.raltevan.stickit

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.webkit.MimeTypeMap
import com.bumptech.glide.gifdecoder.GifDecoder
import com.bumptech.glide.gifdecoder.GifHeaderParser
import com.bumptech.glide.gifdecoder.StandardGifDecoder
import java.nio.ByteBuffer
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/** Decodes picker media into a capped frame list and validates prebuilt WebPs. */
object MediaImport {
    const val VIDEO_FPS = 12
    const val MAX_MS = 8000
    private const val MAX_FRAMES = 100
    const val MAX_SIDE = 512

    fun kindOf(ctx: Context, uri: Uri): Kind {
        // The resolver's type comes first, then a guess from the URI's extension; an empty string
        // falls through to byte sniffing.
        val mime = ctx.contentResolver.getType(uri)
            ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(uri.toString()).lowercase(),
            )
            ?: ""
        if (mime.startsWith("video/")) return Kind.VIDEO
        if (mime == "image/gif") return Kind.GIF
        // The mime type wasn't conclusive: sniff the magic bytes;
        // none of the below means still image.
        val head = ctx.contentResolver.openInputStream(uri)?.use { ins ->
            ByteArray(16).also { ins.read(it) }
        } ?: ByteArray(16)
        // ISO_8859_1 maps each byte to exactly one char, so the 16-byte buffer becomes a 16-char
        // string and the substring offsets below match byte offsets; an unopenable stream or a
        // short read leaves zero bytes, which sniff as IMAGE.
        val s = String(head, Charsets.ISO_8859_1)
        return when {
            s.startsWith("GIF") -> Kind.GIF
            s.startsWith("RIFF") && s.substring(8, 12) == "WEBP" -> Kind.WEBP
            s.substring(4, 8) == "ftyp" -> Kind.VIDEO // mp4/mov/3gp
            head[0] == 0x1A.toByte() && head[1] == 0x45.toByte() &&
                head[2] == 0xDF.toByte() -> Kind.VIDEO // webm/mkv (EBML)
            else -> Kind.IMAGE
        }
    }

    /**
     * Returns 0 when the duration key is missing or not an integer; the retriever is released even
     * if setDataSource throws.
     */
    fun videoDurationMs(ctx: Context, uri: Uri): Int =
        MediaMetadataRetriever().run {
            try {
                setDataSource(ctx, uri)
                extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toIntOrNull() ?: 0
            } finally {
                release()
            }
        }

    /**
     * fromMs and toMs only reach the video path; the other kinds ignore them.
     */
    fun load(
        ctx: Context, uri: Uri, kind: Kind,
        fromMs: Int = 0, toMs: Int = MAX_MS,
    ): Clip = when (kind) {
        Kind.IMAGE -> loadImage(ctx, uri)
        Kind.GIF -> loadGif(ctx, uri)
        Kind.WEBP -> loadWebp(ctx, uri)
        Kind.VIDEO -> loadVideo(ctx, uri, fromMs, toMs)
    }

    private fun shrink(b: Bitmap): Bitmap {
        // The factor never exceeds 1, so small bitmaps are not enlarged: 1024×768 gives s = 0.5
        // and a 512×384 result.
        val s = min(1f, MAX_SIDE.toFloat() / max(b.width, b.height))
        // Returns the same instance when neither scaling nor a format change is needed; otherwise
        // the result is a new immutable ARGB_8888 copy.
        if (s >= 1f && b.config == Bitmap.Config.ARGB_8888) return b
        return Bitmap.createScaledBitmap(
            b, (b.width * s).roundToInt().coerceAtLeast(1),
            (b.height * s).roundToInt().coerceAtLeast(1), true,
        ).copy(Bitmap.Config.ARGB_8888, false)
    }

    private fun loadImage(ctx: Context, uri: Uri): Clip {
        val src = ImageDecoder.createSource(ctx.contentResolver, uri)
        val bmp = ImageDecoder.decodeBitmap(src) { dec, info, _ ->
            dec.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            // Decoding straight to the capped size (4000×3000 becomes 512×384) means shrink
            // usually returns bmp unchanged; the software allocator keeps pixels in ordinary
            // memory so later pixel access works.
            val s = min(1f, MAX_SIDE.toFloat() / max(info.size.width, info.size.height))
            dec.setTargetSize(
                (info.size.width * s).roundToInt().coerceAtLeast(1),
                (info.size.height * s).roundToInt().coerceAtLeast(1),
            )
        }
        return Clip(listOf(shrink(bmp)), intArrayOf(0), 1000) // still → one held frame
    }

    /**
     * Reads the whole stream into memory; a null stream from the resolver throws
     * NullPointerException.
     */
    private fun bytes(ctx: Context, uri: Uri): ByteArray =
        ctx.contentResolver.openInputStream(uri)!!.use { it.readBytes() }

    private fun loadGif(ctx: Context, uri: Uri): Clip {
        val data = bytes(ctx, uri)
        val header = GifHeaderParser().setData(data).parseHeader()
        val dec = StandardGifDecoder(SimpleProvider, header, ByteBuffer.wrap(data), 1)
        val frames = ArrayList<Bitmap>()
        val starts = ArrayList<Int>()
        var t = 0
        // At most 300 source frames are examined, so very long GIFs stop even before the time cap.
        for (i in 0 until min(dec.frameCount, MAX_FRAMES * 3)) {
            dec.advance()
            // Delays under 20 ms become 100 ms: a GIF at 10 ms per frame gets starts 0, 100, 200
            // and so on.
            val delay = dec.nextDelay.takeIf { it >= 20 } ?: 100
            // A frame that fails to decode is skipped without adding its delay to t.
            val f = dec.nextFrame ?: continue
            // Checked before adding, so the last kept frame may start just under MAX_MS while t
            // runs past it; totalMs is capped below.
            if (t >= MAX_MS) break
            frames += shrink(f.copy(Bitmap.Config.ARGB_8888, false))
            starts += t
            t += delay
        }
        return thin(Clip(frames, starts.toIntArray(), t.coerceAtMost(MAX_MS)))
    }

    private fun loadWebp(ctx: Context, uri: Uri): Clip {
        // A zero handle means the native decoder rejected the bytes.
        val h = WebpNative.decOpen(bytes(ctx, uri))
        require(h != 0L) { "bad webp" }
        try {
            val info = WebpNative.decInfo(h)
            val (w, ht) = info[0] to info[1]
            // One pixel buffer is refilled by every decNext call; each frame gets its own bitmap
            // through setPixels.
            val buf = IntArray(w * ht)
            val frames = ArrayList<Bitmap>()
            val starts = ArrayList<Int>()
            var last = 0
            while (true) {
                val end = WebpNative.decNext(h, buf)
                // A negative return ends the stream; decoding also stops once start times reach
                // MAX_MS.
                if (end < 0 || last >= MAX_MS) break
                frames += shrink(Bitmap.createBitmap(w, ht, Bitmap.Config.ARGB_8888)
                    .apply { setPixels(buf, 0, w, 0, 0, w, ht) })
                starts += last
                // Frames without a usable end time are held for 100 ms.
                last = if (end > last) end else last + 100
            }
            // The total is clamped to 1000..MAX_MS: a single frame returning 0 gives last = 100
            // and a 1000 ms clip.
            return thin(Clip(frames, starts.toIntArray(), last.coerceIn(1000, MAX_MS)))
        } finally {
            WebpNative.decClose(h)
        }
    }

    private fun loadVideo(ctx: Context, uri: Uri, fromMs: Int, toMs: Int): Clip =
        MediaMetadataRetriever().run {
            try {
                setDataSource(ctx, uri)
                val w = extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                    ?.toIntOrNull() ?: 512
                val h = extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                    ?.toIntOrNull() ?: 512
                val rot = extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
                    ?.toIntOrNull() ?: 0
                // A 90 or 270 degree rotation swaps axes: 1920×1080 at 90 becomes 1080×1920, so s
                // = 512/1920 and the target is 288×512.
                val (vw, vh) = if (rot == 90 || rot == 270) h to w else w to h
                val s = min(1f, MAX_SIDE.toFloat() / max(vw, vh))
                val tw = (vw * s).roundToInt().coerceAtLeast(1)
                val th = (vh * s).roundToInt().coerceAtLeast(1)
                // Integer division gives 83 ms, so an 8000 ms window samples t = 0 through 7968,
                // which is 97 frames, under MAX_FRAMES.
                val step = 1000 / VIDEO_FPS
                // The window is clamped to 500..MAX_MS even if toMs precedes fromMs, and it
                // becomes totalMs regardless of how many frames are found.
                val win = (toMs - fromMs).coerceIn(500, MAX_MS)
                val frames = ArrayList<Bitmap>()
                val starts = ArrayList<Int>()
                var t = 0
                while (t < win && frames.size < MAX_FRAMES) {
                    // getScaledFrameAtTime decodes and downscales in the media
                    // framework, so full-size frames are never handed back.
                    val f = getScaledFrameAtTime((fromMs + t) * 1000L,
                        MediaMetadataRetriever.OPTION_CLOSEST, tw, th)
                    // A null frame is skipped but t still advances, leaving a gap in the start
                    // times.
                    if (f != null) {
                        frames += shrink(f.copy(Bitmap.Config.ARGB_8888, false))
                        starts += t
                    }
                    t += step
                }
                // Throws IllegalArgumentException when no timestamp in the window yields a frame.
                require(frames.isNotEmpty()) { "no frames" }
                Clip(frames, starts.toIntArray(), win)
            } finally {
                release()
            }
        }

    /** Already a 512×512 animated WebP within the size and timing limits?
     *  Returns its bytes, frame count, total duration and first frame. */
    fun readySticker(ctx: Context, uri: Uri): Encoded? {
        val bytes = bytes(ctx, uri)
        if (bytes.size > StickerEncoder.LIMIT) return null
        val h = WebpNative.decOpen(bytes)
        if (h == 0L) return null
        try {
            val i = WebpNative.decInfo(h)
            // Both sides must equal StickerEncoder.SIZE and the third info entry must be at least
            // 2.
            if (i[0] != StickerEncoder.SIZE || i[1] != StickerEncoder.SIZE || i[2] < 2) return null
            val buf = IntArray(StickerEncoder.SIZE * StickerEncoder.SIZE)
            var last = 0
            var count = 0
            var tray: Bitmap? = null
            while (true) {
                val end = WebpNative.decNext(h, buf)
                if (end < 0) break
                if (end - last < 8) return null // under 8 ms per frame: reject
                // Only the first frame becomes the tray bitmap.
                if (tray == null) tray = Bitmap.createBitmap(buf, StickerEncoder.SIZE, StickerEncoder.SIZE, Bitmap.Config.ARGB_8888)
                count++
                last = end
            }
            // A total over 10000 ms, or no frames at all, rejects the file; every return inside
            // the try still closes the handle in finally.
            if (last > 10000 || tray == null) return null
            return Encoded(bytes, count, last, tray)
        } finally {
            WebpNative.decClose(h)
        }
    }

    /** Drops every other frame until at most MAX_FRAMES remain. */
    private fun thin(c: Clip): Clip {
        if (c.frames.size <= MAX_FRAMES) return c
        // Even indices keep their original starts and totalMs stays the same, so surviving frames
        // hold longer: 250 frames become 125, then 63.
        val keep = c.frames.indices.filter { it % 2 == 0 }
        return thin(Clip(keep.map { c.frames[it] },
            keep.map { c.startMs[it] }.toIntArray(), c.totalMs))
    }

    /**
     * Allocates fresh buffers on every request and takes nothing back, leaving released buffers to
     * the garbage collector.
     */
    private object SimpleProvider : GifDecoder.BitmapProvider {
        override fun obtain(width: Int, height: Int, config: Bitmap.Config) =
            Bitmap.createBitmap(width, height, config)
        override fun obtainByteArray(size: Int) = ByteArray(size)
        override fun obtainIntArray(size: Int) = IntArray(size)
        override fun release(bitmap: Bitmap) {}
        override fun release(bytes: ByteArray) {}
        override fun release(array: IntArray) {}
    }
}
