package net.raltevan.stickit

import android.graphics.Bitmap

/** Animation frames with their start times in milliseconds and the total length. */
class Clip(val frames: List<Bitmap>, val startMs: IntArray, val totalMs: Int) {
    /**
     * True for an empty clip as well as a single frame.
     */
    val isStill get() = frames.size <= 1
}
