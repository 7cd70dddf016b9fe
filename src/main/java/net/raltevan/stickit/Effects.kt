/*
 * Builds a looping 24-frame sticker animation on a 512x512 transparent canvas. Each frame is posed
 * at time t from 0 to 23/24: the motion sets lift, sideways offset, rotation and scale, confetti
 * is drawn behind the subject, and hearts or sparkles are drawn over it. All the overlay helpers
 * share the one fill paint, setting its color before each draw.
 */
package net.raltevan.stickit

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.random.Random

/** Generates 24-frame decoration animations (movement + overlays) rendered at 512x512. */
object Effects {
    private const val N = 24
    private const val S = 512f                // sticker canvas
    /**
     * 2016 / 24 is exactly 84 ms, so frames start at 0, 84, …, 1932 and the last frame ends at the
     * 2016 ms total.
     */
    private const val FRAME_MS = 2016 / N

    // Synchronized: the frames share one paint, and a cancelled render can still be running.
    @Synchronized
    fun animate(src: Bitmap, motion: Motion, deco: Deco): Clip {
        // t never reaches 1, so the last frame does not repeat the first pose when the clip loops.
        val frames = (0 until N).map { frame(src, it / N.toFloat(), motion, deco) }
        val starts = IntArray(N) { it * FRAME_MS }
        return Clip(frames, starts, 2016)
    }

    // smooth periodic pulse peaked near t=center (wrap-aware), width in 0..1
    private fun bump(t: Float, center: Float, width: Float): Float {
        // Signed distance from center, wrapped into -0.5..0.5. For t=0.05 and center 0.12 this
        // gives -0.07, so the pulse is partly on; for t=0.95 it gives -0.17, so it is off.
        var d = ((t - center + 0.5f) % 1f + 1f) % 1f - 0.5f
        d = abs(d)
        if (d >= width) return 0f
        // Raised cosine: 1 when d is 0, falling smoothly to 0 when d reaches width.
        return 0.5f * (1f + cos(PI.toFloat() * d / width))
    }

    private fun frame(src: Bitmap, t: Float, m: Motion, d: Deco): Bitmap {
        var dx = 0f
        var lift = 0f      // up >0
        var rot = 0f
        var sx = 1f
        var sy = 1f
        var baseline = true

        // Any motion without a branch keeps the defaults: no offset, rotation or scaling, resting
        // on the baseline.
        when (m) {
            Motion.BOUNCE -> {
                // c is 0 at t=0 and t=0.5, giving two hops per loop. keep is 1 only near landing,
                // so the squash shows at the ground: at t=0, sx=1.07, sy=0.90 and lift=0; at
                // t=0.25, lift=46 and sy=1.03.
                val c = abs(sin(2 * PI.toFloat() * t))
                val keep = (1 - c).pow(6)
                lift = 46f * c
                sx = 1f + 0.07f * keep
                sy = 1f - 0.10f * keep + 0.03f * c
                baseline = true
            }
            Motion.SHAKE -> {
                // Four shakes per loop, with the tilt one radian out of phase with the sideways
                // move.
                dx = 8f * sin(2 * PI.toFloat() * 4 * t)
                rot = 2.5f * sin(2 * PI.toFloat() * 4 * t + 1f)
            }
            Motion.PULSE -> {
                // Two beats per loop, at t=0.12 and t=0.32, the second at 70% strength. The peak
                // scale is 1.10, applied about the center.
                val b = maxOf(
                    bump(t, 0.12f, 0.09f),
                    bump(t, 0.32f, 0.09f) * 0.7f
                )
                sx = 1f + 0.10f * b
                sy = sx
                baseline = false
            }
            Motion.WOBBLE -> rot = 7f * sin(2 * PI.toFloat() * t)
            Motion.FLOAT -> {
                // Lift stays between 2 and 30 px, so the subject never dips below the baseline.
                lift = 16f + 14f * sin(2 * PI.toFloat() * t)
                rot = 2.5f * sin(2 * PI.toFloat() * t + 1f)
            }
            Motion.JELLY -> {
                // Two cycles per loop; the width grows while the height shrinks.
                sx = 1f + 0.06f * sin(2 * PI.toFloat() * 2 * t)
                sy = 1f - 0.06f * sin(2 * PI.toFloat() * 2 * t)
            }
            else -> Unit
        }

        val out = Bitmap.createBitmap(S.toInt(), S.toInt(), Bitmap.Config.ARGB_8888)
        val c = Canvas(out)
        c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

        // Drawn before the subject, so the confetti falls behind it.
        if (d == Deco.CONFETTI) confetti(c, t)

        // Subject: contain-fit to 80%, anchored at the bottom (pulse scales about its center),
        // then moved, rotated and scaled by the motion.
        val base = min(S * 0.80f / src.width, S * 0.80f / src.height)
        // The scaled height puts the centre pivot where the subject's bottom edge meets the same
        // line the baseline branch uses, 18 px above the canvas bottom.
        val ih = src.height * base
        val mat = Matrix()
        if (baseline) {
            // The pivot is at the bottom centre, so the squash and tilt keep the bottom edge on
            // the baseline. For a 1000x500 source, base = min(0.4096, 0.8192) = 0.4096.
            mat.postTranslate(-src.width / 2f, -src.height.toFloat())
            mat.postScale(sx * base, sy * base)
            mat.postRotate(rot)
            mat.postTranslate(S / 2 + dx, S - 18f - lift)
        } else {
            mat.postTranslate(-src.width / 2f, -src.height / 2f)
            mat.postScale(sx * base, sy * base)
            mat.postRotate(rot)
            mat.postTranslate(S / 2 + dx, S - 18f - ih / 2 - lift)
        }
        c.drawBitmap(src, mat, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))

        // Hearts and sparkles are drawn after the subject, so they appear on top of it.
        when (d) {
            Deco.HEARTS -> hearts(c, t)
            Deco.SPARKLES -> sparkles(c, t)
            Deco.NONE, Deco.CONFETTI -> Unit
        }
        return out
    }

    /**
     * Two mirrored cubic lobes run from the bottom tip (cy+0.9r) up to the top notch (cy-0.45r).
     */
    private fun heartPath(cx: Float, cy: Float, r: Float): Path {
        val p = Path()
        p.moveTo(cx, cy + r * 0.9f)
        p.cubicTo(cx - r * 1.6f, cy - r * 0.1f, cx - r * 0.8f, cy - r * 1.3f, cx, cy - r * 0.45f)
        p.cubicTo(cx + r * 0.8f, cy - r * 1.3f, cx + r * 1.6f, cy - r * 0.1f, cx, cy + r * 0.9f)
        p.close()
        return p
    }

    private fun hearts(c: Canvas, t: Float) {
        val n = 3
        for (k in 0 until n) {
            // Three hearts spaced a third of the loop apart. Even-numbered hearts rise on the left
            // and odd-numbered ones on the right, moving from y=400 to y=40.
            val u = (t + k.toFloat() / n) % 1f
            val x = S / 2 + (if (k % 2 == 0) -1 else 1) * (120f + 70f * u) +
                8f * sin(2 * PI.toFloat() * 2 * u)
            val y = 400f - 360f * u
            // Fades in over the first sixth and out over the last third: u=0.5 gives 255, u=0.9
            // gives about 76.
            val alpha = (255 * min(1f, u * 6f) * min(1f, (1f - u) * 3f)).toInt()
            val r = 14f + 12f * min(1f, u * 3f)
            fill.color = Color.argb(alpha, 255, 255, 255)
            // A white heart 4 px larger is drawn first, which leaves a white outline around the
            // pink one.
            c.drawPath(heartPath(x, y, r + 4), fill)
            fill.color = Color.argb(alpha, 255, 70, 110)
            c.drawPath(heartPath(x, y, r), fill)
        }
    }

    private fun sparkles(c: Canvas, t: Float) {
        val spots = listOf(
            Triple(70f, 110f, 0f), Triple(450f, 80f, 0.30f),
            Triple(455f, 300f, 0.55f), Triple(60f, 330f, 0.80f)
        )
        for ((x, y, ph) in spots) {
            val u = ((t + ph) % 1f)
            // s peaks at 1 when u=0.5; spots where s is under 0.05 are skipped entirely.
            val s = sin(PI.toFloat() * u).pow(2)
            if (s < 0.05f) continue
            val size = 4 + 26f * s
            fill.color = Color.argb((255 * s).toInt(), 255, 255, 255)
            star(c, x, y, size)
            fill.color = Color.argb((255 * s).toInt(), 255, 214, 70)
            star(c, x, y, 22f * s)
        }
    }

    private fun star(c: Canvas, cx: Float, cy: Float, r: Float) {
        val p = Path()
        val spikes = 8
        for (i in 0 until spikes) {
            // Points alternate between the outer and inner radius, so eight points make a
            // four-spiked star starting straight up.
            val rr = if (i % 2 == 0) r else r * 0.28f
            val ang = -PI.toFloat() / 2 + 2 * PI.toFloat() * i / spikes
            val px = cx + rr * cos(ang)
            val py = cy + rr * sin(ang)
            if (i == 0) p.moveTo(px, py) else p.lineTo(px, py)
        }
        p.close()
        c.drawPath(p, fill)
    }

    private val confettiColors =
        intArrayOf(
            Color.rgb(255, 92, 120), Color.rgb(255, 201, 60), Color.rgb(80, 196, 255),
            Color.rgb(120, 220, 110), Color.rgb(190, 120, 255)
        )
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

    private fun confetti(c: Canvas, t: Float) {
        // The fixed seed is recreated on every frame, so each frame draws the same ten pieces and
        // their paths stay continuous.
        val r = Random(7)
        repeat(10) { i ->
            val x0 = 20f + r.nextFloat() * (S - 40)
            val ph = r.nextFloat()
            // The speed is 1 or 2, both whole numbers, so u at t=1 equals u at t=0 and the fall
            // loops seamlessly.
            val speed = 1f + r.nextInt(2)
            val u = (t * speed + ph) % 1f
            val x = x0 + 14f * sin(2 * PI.toFloat() * 2 * u)
            // The fall runs from y=-40 to y=520, beyond both edges of the 512 canvas, so pieces
            // enter and leave unseen.
            val y = -40f + 560f * u
            val ang = 360f * (ph + t * speed * 2)
            fill.color = confettiColors[i % confettiColors.size]
            c.save()
            c.rotate(ang, x, y)
            // The half-height varies from 2 to 7 with the spin angle, so the 18 px wide strip
            // appears to flip.
            val halfHeight = 2 + 5 * abs(cos(Math.toRadians(ang.toDouble())).toFloat())
            c.drawRect(x - 9, y - halfHeight, x + 9, y + halfHeight, fill)
            c.restore()
        }
    }
}
