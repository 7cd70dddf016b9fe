/*
 * Loads the native WebP library once, falling back to a copy extracted from the class path, and
 * exposes handle-based calls to build and read animated WebP files. An encoder handle is opened,
 * fed frames in timestamp order, finished with the end time and then closed. A decoder handle is
 * opened on bytes, queried, stepped through frame by frame and closed.
 */
package net.raltevan.stickit

import java.io.File

/**
 * The app's binding to libwebp's animation encoder and decoder (src/main/cpp/webp_jni.c).
 * Handles are native pointers, 0 on failure; pixels are colour ints, 0xAARRGGBB, not premultiplied.
 */
object WebpNative {
    init {
        try {
            System.loadLibrary("stickitwebp")
        } catch (e: UnsatisfiedLinkError) {
            // Off the phone the library is a class path resource. A native library binds to one
            // class loader only, so each loader gets its own copy.
            val f = File.createTempFile("stickitwebp", ".so").apply { deleteOnExit() }
            WebpNative::class.java.getResourceAsStream("/libstickitwebp.so")!!
                .use { input -> f.outputStream().use { input.copyTo(it) } }
            System.load(f.path)
        }
    }

    external fun encOpen(width: Int, height: Int, loop: Boolean): Long
    external fun encAdd(handle: Long, argb: IntArray, timestampMs: Int, quality: Float, method: Int): Boolean
    external fun encFinish(handle: Long, endTimestampMs: Int): ByteArray?
    external fun encClose(handle: Long)

    external fun decOpen(bytes: ByteArray): Long
    /** Canvas width, height and frame count. */
    external fun decInfo(handle: Long): IntArray
    /**
     * Fills argb with the next frame and returns that frame's end timestamp in milliseconds, or a
     * negative value once the last frame has been read.
     */
    external fun decNext(handle: Long, argb: IntArray): Int
    external fun decClose(handle: Long)
}
