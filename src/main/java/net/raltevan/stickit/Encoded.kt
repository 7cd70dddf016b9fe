package net.raltevan.stickit

import android.graphics.Bitmap

/** Encoded sticker bytes with frame count, duration and first frame. */
class Encoded(
    val bytes: ByteArray,
    val frames: Int,
    val durationMs: Int,
    val firstFrame: Bitmap
)
