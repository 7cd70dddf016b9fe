/*
 * Keeps sticker packs on disk, with each pack's files in a folder under filesDir/packs and a
 * packs.json index listing each pack's id, name, version and stickers. The three mutating methods
 * each hold one lock, reload the whole index, change it in memory, and write it back. After a
 * change they send a change notification on the provider's metadata URI, and repair does so only
 * when it fixed something.
 */
package net.raltevan.stickit

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** Pack registry: disk layout + packs.json index. */
object PackStore {
    const val MAX = 30
    const val MIN = 3
    const val PUBLISHER = "Stickit"
    /**
     * Mutators call load while holding this lock, which works because JVM monitors are reentrant.
     */
    private val lock = Any()

    private fun root(ctx: Context) = File(ctx.filesDir, "packs").apply { mkdirs() }
    private fun index(ctx: Context) = File(ctx.filesDir, "packs.json")

    /**
     * Creates the folder on every call, even for a plain lookup.
     */
    fun dir(ctx: Context, packId: String) = File(root(ctx), packId).apply { mkdirs() }
    fun file(ctx: Context, packId: String, name: String) = File(dir(ctx, packId), name)

    fun load(ctx: Context): MutableList<Pack> = synchronized(lock) {
        val f = index(ctx)
        // A missing index gives an empty list, while malformed JSON throws.
        if (!f.exists()) return mutableListOf()
        val arr = JSONArray(f.readText())
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            val s = o.getJSONArray("stickers")
            Pack(o.getString("id"), o.getString("name"), o.getInt("version"),
                (0 until s.length()).map { j ->
                    val so = s.getJSONObject(j)
                    val esa = so.optJSONArray("emojis")
                    // A sticker stored without an emoji array gets the same single default emoji
                    // as StickerItem.
                    val emojis = if (esa == null) listOf("😀")
                        else (0 until esa.length()).map { k -> esa.getString(k) }
                    StickerItem(so.getString("file"), emojis)
                }.toMutableList())
        }.toMutableList()
    }

    private fun save(ctx: Context, packs: List<Pack>) {
        val arr = JSONArray()
        packs.forEach { p ->
            arr.put(JSONObject().put("id", p.id).put("name", p.name).put("version", p.version)
                .put("stickers", JSONArray().apply { p.stickers.forEach {
                    put(JSONObject().put("file", it.file).put("emojis", JSONArray(it.emojis)))
                }}))
        }
        // atomic write: tmp + rename
        val tmp = File(ctx.filesDir, "packs.json.tmp")
        tmp.writeText(arr.toString())
        tmp.renameTo(index(ctx))
    }

    /** Append a sticker to the current pack (creating one if needed). */
    fun addSticker(ctx: Context, enc: Encoded): Pack = synchronized(lock) {
        val packs = load(ctx)
        // Only the last pack can take new stickers. If it is full, or there are no packs, a new
        // one is appended, named "Stickit" when first and otherwise by count, e.g. with 2 packs
        // the new one is "Stickit 3".
        var pack = packs.lastOrNull()?.takeIf { !it.isFull }
        if (pack == null) {
            pack = Pack("p${System.currentTimeMillis()}",
                if (packs.isEmpty()) PUBLISHER else "$PUBLISHER ${packs.size + 1}", 1, mutableListOf())
            packs.add(pack)
        }
        val name = "s${System.currentTimeMillis()}.webp"
        file(ctx, pack.id, name).writeBytes(enc.bytes)
        // The tray icon comes from the first sticker's first frame and is written only when the
        // pack was empty.
        if (pack.stickers.isEmpty())
            file(ctx, pack.id, pack.trayFile).writeBytes(StickerEncoder.trayIcon(enc.firstFrame))
        pack.stickers.add(StickerItem(name))
        // Every content change raises the version.
        pack.version++
        save(ctx, packs)
        notifyWhatsApp(ctx)
        pack
    }

    /** Delete one sticker by filename; drops the pack when empty (ordering shifts!). */
    fun deleteSticker(ctx: Context, packId: String, fileName: String): Unit = synchronized(lock) {
        val packs = load(ctx)
        val pack = packs.firstOrNull { it.id == packId } ?: return
        // Only the first entry with this file name is removed.
        val idx = pack.stickers.indexOfFirst { it.file == fileName }
        if (idx < 0) return
        pack.stickers.removeAt(idx)
        file(ctx, packId, fileName).delete()
        if (pack.stickers.isEmpty()) {
            dir(ctx, packId).deleteRecursively()
            packs.remove(pack)
        } else {
            if (idx == 0) // new first sticker becomes the tray icon
                // If the new first sticker can't be decoded, the old tray icon stays.
                BitmapFactory.decodeFile(file(ctx, packId, pack.stickers[0].file).path)
                    ?.let { file(ctx, packId, pack.trayFile).writeBytes(StickerEncoder.trayIcon(it)) }
            pack.version++
        }
        save(ctx, packs)
        notifyWhatsApp(ctx)
    }

    /** Re-encode any still sticker to a moving webp. Returns the count repaired. */
    fun repair(ctx: Context): Int = synchronized(lock) {
        val packs = load(ctx)
        var fixed = 0
        packs.forEach { p ->
            var dirty = false
            p.stickers.forEach { s ->
                val f = file(ctx, p.id, s.file)
                if (!f.exists()) return@forEach
                val bytes = f.readBytes()
                // Files with two or more frames are left alone, and undecodable ones count 0 here,
                // so they reach repairStill, which returns null.
                if (StickerEncoder.frameCount(bytes) >= 2) return@forEach
                val out = StickerEncoder.repairStill(bytes) ?: return@forEach
                f.writeBytes(out)
                fixed++
                dirty = true
            }
            // Raised once per pack however many of its stickers were re-encoded.
            if (dirty) p.version++
        }
        if (fixed > 0) { save(ctx, packs); notifyWhatsApp(ctx) }
        fixed
    }

    /**
     * No observer is passed, so every registered observer of this URI is notified.
     */
    private fun notifyWhatsApp(ctx: Context) {
        ctx.contentResolver.notifyChange(
            Uri.parse("content://${BuildConfig.CONTENT_PROVIDER_AUTHORITY}/metadata"), null)
    }
}
