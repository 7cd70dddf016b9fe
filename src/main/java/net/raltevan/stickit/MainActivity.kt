/*
 * Shows the stored sticker packs, starts sticker creation from picked media, and hands packs to
 * WhatsApp. refresh() repairs and loads the packs from PackStore off the main thread. It asks each
 * installed WhatsApp app whether it holds each pack, then gives the resulting Row list to
 * PackAdapter, which nests one ThumbAdapter per pack. Buttons and dialogs go through
 * sendToWhatsApp, which stores the target app and pack in fields that the addToWhatsApp result
 * callback reads back. A pack id arriving in EXTRA_SAVED_PACK waits in pendingSaved until the next
 * refresh shows the after-save prompt, and the synced pack versions live in SharedPreferences.
 */
package net.raltevan.stickit

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.drawable.AnimatedImageDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast

import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.raltevan.stickit.databinding.ActivityMainBinding
import net.raltevan.stickit.databinding.ItemPackBinding

class MainActivity : AppCompatActivity() {

    private lateinit var b: ActivityMainBinding
    /**
     * Created with the activity and attached in onCreate; refresh replaces its rows all at once.
     */
    private val adapter = PackAdapter()
    /**
     * Id of a just-saved pack that still needs its after-save prompt. refresh clears it as soon as
     * it reads it, so each id prompts at most once.
     */
    private var pendingSaved: String? = null

    /**
     * Both pickers do nothing on a cancelled pick (null uri) and otherwise open the editor. They
     * are registered as field initializers because registration has to happen before the activity
     * reaches STARTED.
     */
    private val pickMedia = registerForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri -> if (uri != null) openCreate(uri) }

    private val pickFile = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri -> if (uri != null) openCreate(uri) }

    /**
     * When a running instance receives a new intent, this overwrites any pending id, and the
     * refresh in the onResume that follows picks it up.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        pendingSaved = intent.getStringExtra(EXTRA_SAVED_PACK)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityMainBinding.inflate(layoutInflater)
        setContentView(b.root)

        b.list.layoutManager = LinearLayoutManager(this)
        b.list.adapter = adapter

        b.fab.setOnClickListener {
            pickMedia.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
        }
        b.fromFiles.setOnClickListener {
            // OpenDocument takes a list of MIME types; these two wildcards accept any image or
            // video document.
            pickFile.launch(arrayOf("image/*", "video/*"))
        }
        b.toolbar.setOnMenuItemClickListener {
            // Returning true marks the help item as handled, and any other item is left to the
            // default handling.
            if (it.itemId == R.id.help) { showHelp(); true } else false
        }

        // Read here but handled later: the onResume refresh that follows is what looks up this
        // pack and offers the next step. Not again when the activity is recreated, as on rotation.
        if (savedInstanceState == null) pendingSaved = intent.getStringExtra(EXTRA_SAVED_PACK)

        // Show the help on the very first launch
        if (!prefs.getBoolean("helpSeen", false)) {
            // The flag is written before the dialog appears, so the automatic help shows only once
            // even if the activity is recreated while it is open.
            prefs.edit().putBoolean("helpSeen", true).apply()
            // Posted to the root view, so the dialog opens only after onCreate has finished and
            // the layout is attached.
            b.root.post { showHelp() }
        }
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    /**
     * Lazy because the activity has no usable Context while its fields are being constructed; the
     * first real use comes after onCreate.
     */
    internal val prefs by lazy { getSharedPreferences("stickit", MODE_PRIVATE) }

    // Key under which the pack version last confirmed in the given app is stored
    internal fun syncedKey(app: WhatsApp.App, packId: String) = "v_${app.pkg}_$packId"

    // The app and pack of the last request, read when WhatsApp returns
    private var lastApp: WhatsApp.App? = null
    private var lastPack: Pack? = null
    /**
     * True when the request updates a pack the app already had; the result callback then shows a
     * toast instead of the where-to-find guide.
     */
    internal var lastWasAdded = false

    /**
     * The fields are set before launch because the result callback has no other way to know which
     * app and pack the request was for. If launching throws, for example because no activity
     * handles the intent, a toast asks the user to update the app.
     */
    private fun sendToWhatsApp(app: WhatsApp.App, pack: Pack, alreadyAdded: Boolean) {
        lastApp = app
        lastPack = pack
        lastWasAdded = alreadyAdded
        try {
            addToWhatsApp.launch(WhatsApp.addIntent(app, pack))
        } catch (e: Exception) {
            Toast.makeText(this, "Please update ${app.label}", Toast.LENGTH_LONG).show()
        }
    }

    private val addToWhatsApp =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
            val app = lastApp
            val pack = lastPack
            // Checked before the result code, so a reported validation error always leads to the
            // repair-and-report path.
            val err = res.data?.getStringExtra("validation_error")
            if (err != null) {
                // WhatsApp rejected the pack: repair the stored stickers and report
                lifecycleScope.launch {
                    // repair returns how many stickers it fixed, and that count chooses between
                    // the two dialog messages.
                    val fixed = withContext(Dispatchers.IO) { PackStore.repair(this@MainActivity) }
                    MaterialAlertDialogBuilder(this@MainActivity)
                        .setTitle("WhatsApp couldn't load the pack")
                        .setMessage(
                            (if (fixed > 0) "Stickit fixed $fixed sticker(s) that WhatsApp couldn't read. Tap Update again.\n\n"
                            else "Try again in a moment. If it keeps failing, delete the newest sticker and try again.\n\n") +
                                "WhatsApp said: $err"
                        )
                        .setPositiveButton("OK", null)
                        .show()
                    refresh()
                }
            } else if (res.resultCode == RESULT_OK && app != null && pack != null) {
                lifecycleScope.launch {
                    // hasPack returns a nullable Boolean. Only a definite true records the
                    // version, so a false or null answer leaves the row offering Add or Update.
                    val present = withContext(Dispatchers.IO) { WhatsApp.hasPack(this@MainActivity, app, pack.id) }
                    if (present == true) {
                        // If the pack's version is 4, the key now holds 4, and refresh marks this
                        // app as synced until pack.version changes.
                        prefs.edit().putInt(syncedKey(app, pack.id), pack.version).apply()
                        if (lastWasAdded) Toast.makeText(this@MainActivity, "Updated in ${app.label} ✓", Toast.LENGTH_SHORT).show()
                        else showWhereGuide(app)
                    }
                    refresh()
                }
                // Returns early because this coroutine already refreshes; the refresh at the end
                // would only repeat it.
                return@registerForActivityResult
            }
            // Cancelled or other results, or a request whose app or pack is no longer known, only
            // reload the list.
            refresh()
        }

    /**
     * Passes the picked uri as the intent data and grants read access, so CreateActivity can open
     * the content uri that the picker returned.
     */
    private fun openCreate(uri: Uri) {
        startActivity(
            Intent(this, CreateActivity::class.java)
                .setData(uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    }

    // has: whether the app reports the pack; synced: whether the stored version matches the pack's
    data class AppState(val app: WhatsApp.App, val has: Boolean?, val synced: Boolean)
    /**
     * One Row per pack, holding one AppState per installed app in the order WhatsApp.installed
     * returns them.
     */
    data class Row(val pack: Pack, val apps: List<AppState>)

    /**
     * All storage work and app queries run on Dispatchers.IO, and the views are updated after
     * withContext returns to the main thread. Packs appear in the reverse of the order load
     * returns them. A pack with canAdd false is marked absent without querying the apps. A missing
     * version key reads as -1, so a pack never confirmed in an app is not synced unless its own
     * version is -1.
     */
    internal fun refresh() {
        lifecycleScope.launch {
            val data = withContext(Dispatchers.IO) {
                // Repair the stored packs before reading them
                PackStore.repair(this@MainActivity)
                val apps = WhatsApp.installed(this@MainActivity)
                PackStore.load(this@MainActivity).reversed().map { p ->
                    Row(p, apps.map { a ->
                        val has = if (p.canAdd) WhatsApp.hasPack(this@MainActivity, a, p.id) else false
                        val synced = prefs.getInt(syncedKey(a, p.id), -1) == p.version
                        AppState(a, has, synced)
                    })
                }
            }
            adapter.rows = data
            // The whole list is replaced, so the adapter is told every row changed.
            adapter.notifyDataSetChanged()
            b.empty.visibility = if (data.isEmpty()) View.VISIBLE else View.GONE

            // Right after saving: offer the next step for the saved pack
            val toOpen = pendingSaved
            if (toOpen != null) {
                // Cleared before the lookup, so a pack id that is no longer found does not prompt
                // again on later refreshes.
                pendingSaved = null
                data.find { it.pack.id == toOpen }?.let { afterSave(it) }
            }
        }
    }

    /**
     * The first matching branch wins. Dialogs can offer at most two apps, using the positive and
     * neutral buttons; any further apps get no button.
     */
    private fun afterSave(row: Row) {
        val pack = row.pack
        val here = row.apps.filter { it.has == true }
        when {
            // Already in WhatsApp: you need to update it there, not re-add it
            here.isNotEmpty() -> {
                val d = MaterialAlertDialogBuilder(this)
                    .setTitle("Sticker saved ✓")
                    .setMessage("To see it in WhatsApp, update the pack there.")
                    .setPositiveButton("Update in ${here[0].app.label}") { _, _ -> sendToWhatsApp(here[0].app, pack, true) }
                if (here.size > 1) d.setNeutralButton("Update in ${here[1].app.label}") { _, _ -> sendToWhatsApp(here[1].app, pack, true) }
                d.setNegativeButton("Later", null).show()
            }
            // A valid pack: offer to add it to the installed apps (1 or 2)
            pack.canAdd && row.apps.isNotEmpty() -> {
                val d = MaterialAlertDialogBuilder(this)
                    .setTitle("${pack.stickers.size} stickers ✓")
                    .setMessage("Your pack is ready for WhatsApp.")
                    .setPositiveButton("Add to ${row.apps[0].app.label}") { _, _ -> sendToWhatsApp(row.apps[0].app, pack, false) }
                if (row.apps.size > 1) d.setNeutralButton("Add to ${row.apps[1].app.label}") { _, _ -> sendToWhatsApp(row.apps[1].app, pack, false) }
                d.setNegativeButton("Later", null).show()
            }
            // A valid pack but neither app installed
            pack.canAdd -> Toast.makeText(this, "Saved ✓ (WhatsApp is not installed)", Toast.LENGTH_LONG).show()
            else -> {
                // Counts how many stickers are missing to reach PackStore.MIN; with MIN at 3 and
                // one stored sticker, n is 2 and the plural message is shown.
                val n = PackStore.MIN - pack.stickers.size
                Toast.makeText(
                    this,
                    if (n == 1) "Saved! One more sticker and you can add the pack to WhatsApp"
                    else "Saved! $n more stickers and you can add the pack to WhatsApp",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    companion object {
        /**
         * Intent extra carrying the id of the pack that was just saved; it is read in onCreate and
         * onNewIntent.
         */
        const val EXTRA_SAVED_PACK = "saved_pack"
    }

    // Sticker preview. Also lets you delete the sticker.
    private fun showSticker(pack: Pack, item: StickerItem) {
        // Inflated without a parent because the dialog builder adds the view to its own window.
        val v = LayoutInflater.from(this).inflate(R.layout.dialog_sticker, null)
        val img = v.findViewById<ImageView>(R.id.big)
        // ImageDecoder returns an AnimatedImageDrawable for animated files, and that drawable does
        // not play until start() is called.
        val d = ImageDecoder.decodeDrawable(ImageDecoder.createSource(PackStore.file(this, pack.id, item.file)))
        img.setImageDrawable(d)
        if (d is AnimatedImageDrawable) d.start()
        MaterialAlertDialogBuilder(this)
            .setView(v)
            .setPositiveButton("Close", null)
            .setNegativeButton("Delete") { _, _ -> confirmDelete(pack, item) }
            .show()
    }

    /**
     * Checks off the main thread whether any installed app reports the pack, then picks the first
     * matching message. For example, if MIN is 3 and a pack of 3 is in WhatsApp, afterDelete is 2,
     * so the warning that the pack will disappear is shown. afterDelete == 0 is only reached when
     * the pack is not in WhatsApp. After the delete, refresh reloads the list from storage.
     */
    private fun confirmDelete(pack: Pack, item: StickerItem) {
        lifecycleScope.launch {
            // If it is already in WhatsApp, removing it takes effect only after updating
            val inWhatsApp = withContext(Dispatchers.IO) {
                pack.canAdd && WhatsApp.installed(this@MainActivity).any {
                    WhatsApp.hasPack(this@MainActivity, it, pack.id) == true
                }
            }
            // WhatsApp needs at least 3 stickers in a pack
            val afterDelete = pack.stickers.size - 1
            val cantLoad = inWhatsApp && afterDelete < PackStore.MIN
            val msg = when {
                cantLoad -> "This pack is in WhatsApp, and WhatsApp needs at least 3 stickers.\n" +
                    "After deleting, the pack disappears from WhatsApp until you add another sticker and add the pack again."
                inWhatsApp -> "After deleting, tap \"Update\" so it's removed from WhatsApp too."
                afterDelete == 0 -> "This is the last sticker, so the pack will be deleted."
                else -> "The sticker will be deleted."
            }
            MaterialAlertDialogBuilder(this@MainActivity)
                .setTitle("Delete this sticker?")
                .setMessage(msg)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Delete") { _, _ ->
                    lifecycleScope.launch {
                        withContext(Dispatchers.IO) { PackStore.deleteSticker(this@MainActivity, pack.id, item.file) }
                        Toast.makeText(this@MainActivity, "Deleted", Toast.LENGTH_SHORT).show()
                        refresh()
                    }
                }.show()
        }
    }

    // Where to find the added pack inside WhatsApp.
    internal fun showWhereGuide(app: WhatsApp.App) {
        // getLaunchIntentForPackage gives null when the package has no launchable activity, and
        // then the Open button does nothing.
        val v = layoutInflater.inflate(R.layout.dialog_where, null)
        MaterialAlertDialogBuilder(this)
            .setTitle("Added to ${app.label} ✓")
            .setView(v)
            .setPositiveButton("Open ${app.label}") { _, _ ->
                packageManager.getLaunchIntentForPackage(app.pkg)?.let { startActivity(it) }
            }
            .setNegativeButton("Got it", null)
            .show()
    }

    // The app's user explanation. Shown automatically on first launch.
    private fun showHelp() {
        MaterialAlertDialogBuilder(this)
            .setTitle("How it works")
            .setMessage(
                """
                1. Tap "New sticker" and pick a GIF, video or image.
                   Or tap "Share" on any GIF or video, in any app, and pick Stickit.

                2. A still image? Give it a motion: bounce, wobble, pulse, hearts...

                3. Tap "Save sticker". WhatsApp needs at least 3 stickers in a pack.

                4. Tap "Add to WhatsApp". Made more? Tap "Update".

                Where to find them in WhatsApp: open a chat, tap the emoji icon, go to the stickers tab, and tap the icon with a number in the bottom row. The Stickit pack is in there.
                Not there? Fully close WhatsApp and open it again.

                To delete: long-press a sticker.
                """.trimIndent()
            )
            .setPositiveButton("Got it", null)
            .show()
    }

    // ---- List ----

    inner class PackAdapter : RecyclerView.Adapter<PackAdapter.VH>() {

        /**
         * Set by refresh together with notifyDataSetChanged; positions index straight into this
         * list.
         */
        var rows = listOf<Row>()

        override fun getItemCount() = rows.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            VH(ItemPackBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun onBindViewHolder(h: VH, pos: Int) {
            val row = rows[pos]
            val pack = row.pack

            h.v.name.text = pack.name
            h.v.count.text = "${pack.stickers.size}/${PackStore.MAX}"
            // Each bind installs a fresh layout manager and ThumbAdapter, because a recycled
            // holder may have shown a different pack.
            h.v.grid.layoutManager = GridLayoutManager(this@MainActivity, 5)
            h.v.grid.adapter = ThumbAdapter(pack)

            // A positive need means the pack is still short of PackStore.MIN; with 2 stickers and
            // MIN at 3, need is 1 and the singular hint is shown.
            val need = PackStore.MIN - pack.stickers.size
            h.v.hint.visibility = if (need > 0) View.VISIBLE else View.GONE
            h.v.hint.text = if (need == 1)
                "One more sticker and you can add this pack to WhatsApp (it needs at least 3)"
            else
                "$need more stickers and you can add this pack to WhatsApp (it needs at least 3)"

            // Holders are recycled, so the previous pack's buttons must be removed before this
            // pack's buttons are added.
            h.v.buttons.removeAllViews()
            // The two hints cannot both apply, because an empty app list has no app holding the
            // pack. When neither applies, the hint stays hidden from the step above.
            if (need <= 0) {
                if (row.apps.isEmpty())
                    h.v.hint.apply { visibility = View.VISIBLE; text = "WhatsApp is not installed on this phone" }
                if (row.apps.any { it.has == true })
                    h.v.hint.apply { visibility = View.VISIBLE; text = "In WhatsApp: chat → 😊 → stickers tab → the icon with a number in the bottom row" }

                for (st in row.apps) {
                    val app = st.app
                    // Every button goes through sendToWhatsApp, including "View", which sends the
                    // same add intent with alreadyAdded set to true.
                    val btn = when {
                        // In WhatsApp and version up to date
                        st.has == true && st.synced -> (layoutInflater.inflate(R.layout.button_tonal, h.v.buttons, false) as MaterialButton).apply {
                            text = "✓ In ${app.label} · View"
                            setOnClickListener { sendToWhatsApp(app, pack, true) }
                        }
                        // In WhatsApp but version behind: offer an update
                        st.has == true -> (layoutInflater.inflate(R.layout.button_add, h.v.buttons, false) as MaterialButton).apply {
                            text = "Update ${app.label} · new changes"
                            setOnClickListener { sendToWhatsApp(app, pack, true) }
                        }
                        // Not in WhatsApp
                        else -> (layoutInflater.inflate(R.layout.button_add, h.v.buttons, false) as MaterialButton).apply {
                            text = "Add to ${app.label}"
                            setOnClickListener { sendToWhatsApp(app, pack, false) }
                        }
                    }
                    h.v.buttons.addView(btn)
                }
            }
        }

        inner class VH(val v: ItemPackBinding) : RecyclerView.ViewHolder(v.root)
    }

    inner class ThumbAdapter(private val pack: Pack) : RecyclerView.Adapter<ThumbAdapter.VH>() {

        override fun getItemCount() = pack.stickers.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_thumb, parent, false) as ImageView)

        override fun onBindViewHolder(h: VH, pos: Int) {
            val item = pack.stickers[pos]
            // inSampleSize 4 decodes each side at a quarter size, so a 512×512 sticker becomes a
            // 128×128 thumbnail. BitmapFactory gives a still image, and a null result leaves the
            // thumbnail empty.
            h.img.setImageBitmap(
                BitmapFactory.decodeFile(PackStore.file(this@MainActivity, pack.id, item.file).path,
                    BitmapFactory.Options().apply { inSampleSize = 4 })
            )
            h.img.setOnClickListener { showSticker(pack, item) }
            // Returning true consumes the long press, so the click listener does not also open the
            // preview.
            h.img.setOnLongClickListener { confirmDelete(pack, item); true }
        }

        inner class VH(val img: ImageView) : RecyclerView.ViewHolder(img)
    }
}
