/*
 * Turns a file handed over by another app into a sticker, previews it and adds it to a pack.
 * onCreate resolves the incoming URI and wires the controls, then a coroutine detects the file's
 * kind and sets up the trim slider for videos. A WebP that passes MediaImport.readySticker is
 * shown and kept as it is; anything else goes through render. Each render cancels the previous
 * one, reloads the source when asked, rebuilds still frames with the chosen effects and encodes on
 * a background dispatcher. The newest result sits in encoded until save passes it to PackStore.
 */
package net.raltevan.stickit

import android.content.Intent
import android.graphics.ImageDecoder
import android.graphics.drawable.AnimatedImageDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.slider.RangeSlider
import java.nio.ByteBuffer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.raltevan.stickit.databinding.ActivityCreateBinding

/**
 * Turns a shared or opened image, GIF, video or WebP into a sticker,
 * with a preview, trimming for videos and effects for still images.
 */
class CreateActivity : AppCompatActivity() {

    internal lateinit var b: ActivityCreateBinding
    internal lateinit var uri: Uri
    internal var kind = Kind.IMAGE
    internal var fit = Fit.FIT

    private var still: Clip? = null      // source frames, only for stills
    private var clip: Clip? = null       // current source, after effects
    /**
     * Latest encoder output and the only thing save reads; it stays null until a ready sticker or
     * the first successful render.
     */
    private var encoded: Encoded? = null
    /**
     * The running render coroutine; render cancels it first so a stale conversion cannot overwrite
     * a newer one.
     */
    private var job: Job? = null
    /**
     * Only used to size the trim slider.
     */
    private var videoMs = 0

    internal var motion = Motion.NONE
    internal var deco = Deco.NONE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityCreateBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.toolbar.setNavigationOnClickListener { finish() }

        // With no URI the activity closes and onCreate returns before any listener or loading work
        // is set up.
        uri = when (intent.action) {
            // Shared files arrive as a stream extra.
            Intent.ACTION_SEND -> if (Build.VERSION.SDK_INT >= 33) {
                // API 33 and later have the typed overload; older releases need the deprecated
                // untyped call.
                intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
            } else {
                @Suppress("DEPRECATION") intent.getParcelableExtra(Intent.EXTRA_STREAM)
            }
            else -> intent.data
        } ?: return finish()

        b.fitGroup.check(R.id.fitWhole)
        // The toggle group also reports the button being unchecked, so only the newly checked one
        // acts; reload=false reuses the loaded clip and only re-encodes.
        b.fitGroup.addOnButtonCheckedListener { _, checked, on ->
            if (!on) return@addOnButtonCheckedListener
            fit = if (checked == R.id.fitFill) Fit.FILL else Fit.FIT
            render(reload = false)
        }
        b.save.setOnClickListener { save() }
        setupChips()

        // Reloading happens only when the thumb is released, not on every drag step.
        b.trim.addOnSliderTouchListener(object : RangeSlider.OnSliderTouchListener {
            override fun onStartTrackingTouch(slider: RangeSlider) = Unit
            override fun onStopTrackingTouch(slider: RangeSlider) = render(reload = true)
        })
        // Runs on every move, so the 8-second cap and the label follow the thumbs live.
        b.trim.addOnChangeListener(RangeSlider.OnChangeListener { s, _, _ ->
            enforceMaxLength(s)
            showTrimLabel()
        })

        lifecycleScope.launch {
            busy("Loading...")
            try {
                kind = withContext(Dispatchers.IO) { MediaImport.kindOf(this@CreateActivity, uri) }
                if (kind == Kind.VIDEO) {
                    videoMs = withContext(Dispatchers.IO) { MediaImport.videoDurationMs(this@CreateActivity, uri) }
                    // A 2500 ms video gives a 2.5 s slider; a 300 ms one is raised to 0.6 s so the
                    // slider still has a range.
                    val max = (videoMs / 1000f).coerceAtLeast(0.6f)
                    b.trim.valueFrom = 0f
                    b.trim.valueTo = max
                    b.trim.stepSize = 0f
                    // The first selection is up to 4 s: a 10 s video starts as 0 to 4, a 2.5 s
                    // video as 0 to 2.5.
                    b.trim.values = listOf(0f, minOf(max, 4f))
                    b.trimBox.visibility = View.VISIBLE
                    showTrimLabel()
                }
                // A WebP that is already a sticker is kept unchanged.
                val ready = if (kind == Kind.WEBP) {
                    withContext(Dispatchers.IO) { MediaImport.readySticker(this@CreateActivity, uri) }
                } else null
                if (ready != null) {
                    encoded = ready
                    // The bytes are decoded only for preview; an animated result must be started
                    // explicitly or it shows a single frame.
                    val drawable = ImageDecoder.decodeDrawable(
                        ImageDecoder.createSource(ByteBuffer.wrap(ready.bytes))
                    )
                    b.preview.setImageDrawable(drawable)
                    (drawable as? AnimatedImageDrawable)?.start()
                    // The fit choice is hidden because these bytes are never re-encoded.
                    b.fitGroup.visibility = View.GONE
                    // Integer division, so 1500 bytes show as 1KB.
                    b.status.text = "Already a sticker, kept as is · ${ready.bytes.size / 1024}KB"
                    b.progress.visibility = View.GONE
                    b.save.isEnabled = true
                } else {
                    render(reload = true)
                }
            } catch (e: Exception) {
                fail(e)
            }
        }
    }

    private fun setupChips() {
        // One chip per choice; the first is checked and a new pick re-renders.
        fun <T> fill(
            group: ChipGroup,
            items: Array<T>,
            label: (T) -> String,
            pick: (T) -> Unit,
        ) {
            items.forEachIndexed { i, it ->
                val chip = layoutInflater.inflate(R.layout.chip_choice, group, false) as Chip
                chip.id = View.generateViewId()
                chip.text = label(it)
                // The checked state is set before the listener is attached, so building the chips
                // does not trigger a render.
                chip.isChecked = i == 0
                chip.setOnCheckedChangeListener { _, on ->
                    if (on) { pick(it); render(reload = false) }
                }
                group.addView(chip)
            }
        }

        fill(b.motionChips, Motion.values(), { it.label }, { motion = it })
        fill(b.decoChips, Deco.values(), { it.label }, { deco = it })
    }

    // Keeps the selected range at most 8 seconds long.
    private fun enforceMaxLength(s: RangeSlider) {
        val v = s.values
        val len = v[1] - v[0]
        if (len > 8f) {
            // A selection of 1 to 10 s becomes 1 to 9 s; setting values fires the change listener
            // again, but the length is then 8 and nothing changes.
            s.values = listOf(v[0], v[0] + 8f)
        }
    }

    private fun showTrimLabel() {
        val v = b.trim.values
        b.trimLabel.text = "Clip: %.1f to %.1f s (max 8 s)".format(v[0], v[1])
    }

    private fun render(reload: Boolean) {
        job?.cancel()
        job = lifecycleScope.launch {
            busy("Converting...")
            try {
                if (reload || clip == null) {
                    // Non-video sources get a fixed 0 to 8 s window, passed as 0 and 8000 ms.
                    val range = if (kind == Kind.VIDEO) b.trim.values else listOf(0f, 8f)
                    clip = withContext(Dispatchers.IO) {
                        MediaImport.load(
                            this@CreateActivity, uri, kind,
                            (range[0] * 1000).toInt(), (range[1] * 1000).toInt(),
                        )
                    }
                    // A still source is remembered separately and unlocks the effect controls.
                    if (clip!!.isStill) {
                        still = clip
                        b.effectsBox.visibility = View.VISIBLE
                    }
                }
                // Effects are always rebuilt from the original first frame, so picking a new
                // motion replaces the old one instead of stacking on it; with no motion and no
                // decoration the original clip is used.
                still?.let {
                    clip = if (motion == Motion.NONE && deco == Deco.NONE) {
                        it
                    } else {
                        withContext(Dispatchers.Default) {
                            Effects.animate(it.frames[0], motion, deco)
                        }
                    }
                }
                val c = clip!!
                val enc = withContext(Dispatchers.Default) {
                    // The encoder's progress messages are posted to the UI thread before touching
                    // the status view.
                    StickerEncoder.encode(c, fit) { msg -> runOnUiThread { b.status.text = msg } }
                }
                encoded = enc
                val drawable = ImageDecoder.decodeDrawable(
                    ImageDecoder.createSource(ByteBuffer.wrap(enc.bytes))
                )
                b.preview.setImageDrawable(drawable)
                (drawable as? AnimatedImageDrawable)?.start()
                // For example, durationMs 3200 shows as "3.2 s".
                val info = if (c.isStill) "Still image (pick a motion to animate it)"
                           else "%.1f s, %d frames".format(enc.durationMs / 1000f, enc.frames)
                b.status.text = "$info · ${enc.bytes.size / 1024}KB"
                b.save.isEnabled = true
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                fail(e)
            } finally {
                // A cancelled job leaves the indicator to the render that replaced it.
                if (isActive) b.progress.visibility = View.GONE
            }
        }
    }

    /**
     * Save stays disabled while work runs, so an older encoded value cannot be saved
     * mid-conversion.
     */
    private fun busy(msg: String) {
        b.progress.visibility = View.VISIBLE
        b.save.isEnabled = false
        b.status.text = msg
    }

    /**
     * Save is not re-enabled here, so a failed render leaves nothing to save until a later render
     * succeeds.
     */
    private fun fail(e: Exception) {
        b.progress.visibility = View.GONE
        b.status.text = "Couldn't convert this file (${e.javaClass.simpleName})"
        Log.e("Stickit", "convert failed", e)
    }

    private fun save() {
        // Does nothing until something has been encoded.
        val enc = encoded ?: return
        // Disabled at once so repeated taps do not add the same sticker twice.
        b.save.isEnabled = false
        lifecycleScope.launch {
            val pack = withContext(Dispatchers.IO) { PackStore.addSticker(this@CreateActivity, enc) }
            // CLEAR_TOP with SINGLE_TOP returns to an existing MainActivity, clearing activities
            // above it, and hands it the saved pack's id.
            startActivity(
                Intent(this@CreateActivity, MainActivity::class.java)
                    .putExtra(MainActivity.EXTRA_SAVED_PACK, pack.id)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            )
            finish()
        }
    }
}
