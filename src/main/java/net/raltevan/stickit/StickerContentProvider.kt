/*
 * Answers WhatsApp's content queries for sticker packs straight from PackStore, with no cache.
 * Each query, type lookup and file open reloads the pack list and routes on the first path
 * segment. Pack and sticker rows are built into in-memory cursors. File opens hand out only files
 * that a loaded pack names as its tray or as one of its stickers, and every write operation
 * throws.
 */
package net.raltevan.stickit

import android.content.ContentProvider
import android.content.ContentValues
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.FileNotFoundException

/**
 * Serves PackStore's packs to WhatsApp: metadata, metadata/<id>, stickers/<id> and the files under
 * stickers_asset/<id>/<file>.
 */
class StickerContentProvider : ContentProvider() {

    override fun onCreate() = true

    /**
     * Reloads every pack on each call and matches by id. A null or unknown id gives null, which
     * query turns into an empty cursor and openAssetFile into a FileNotFoundException.
     */
    private fun pack(id: String?) = PackStore.load(context!!).firstOrNull { it.id == id }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?,
                       selectionArgs: Array<String>?, sortOrder: String?): Cursor? {
        val seg = uri.pathSegments
        return when (seg.firstOrNull()) {
            "metadata" -> MatrixCursor(PACK_COLUMNS).apply {
                // With an id the cursor has zero or one row, so an unknown id yields an empty
                // result rather than an error; without an id it lists every pack.
                val packs = if (seg.size > 1) listOfNotNull(pack(seg[1])) else PackStore.load(context!!)
                packs.forEach {
                    // Values must stay in PACK_COLUMNS order: the six link and contact columns are
                    // empty strings, the version is sent as text, and the last two columns get 0
                    // and 1.
                    addRow(arrayOf<Any>(it.id, it.name, PackStore.PUBLISHER, it.trayFile, "", "", "", "", "",
                        "", it.version.toString(), 0, 1))
                }
            }
            "stickers" -> MatrixCursor(arrayOf("sticker_file_name", "sticker_emoji")).apply {
                pack(seg.getOrNull(1))?.stickers?.forEach { addRow(arrayOf(it.file, it.emojis.joinToString(","))) }
            }
            else -> throw IllegalArgumentException("Unknown URI: $uri")
        }
    }

    override fun openAssetFile(uri: Uri, mode: String): AssetFileDescriptor {
        val seg = uri.pathSegments
        val pack = pack(seg.getOrNull(1))
        val name = seg.getOrNull(2)
        // Only three-segment stickers_asset paths pass, and only when the file name is the pack's
        // tray or one of its listed sticker files, so a name such as ../packs.json or an unlisted
        // s0.webp is refused.
        if (seg.size != 3 || seg[0] != "stickers_asset" || pack == null ||
            (name != pack.trayFile && pack.stickers.none { it.file == name }))
            throw FileNotFoundException(uri.toString())
        val f = PackStore.file(context!!, pack.id, name!!)
        // The file is opened read-only whatever mode was asked for, from offset 0 with unknown
        // length, so the whole file is served.
        return AssetFileDescriptor(ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY), 0,
            AssetFileDescriptor.UNKNOWN_LENGTH)
    }

    /**
     * For stickers_asset the type comes from the file extension alone: tray.png maps to image/png,
     * and anything else, such as the .webp stickers, maps to image/webp.
     */
    override fun getType(uri: Uri): String? = when (uri.pathSegments.firstOrNull()) {
        "metadata" -> "vnd.android.cursor.dir/vnd.${BuildConfig.CONTENT_PROVIDER_AUTHORITY}.metadata"
        "stickers" -> "vnd.android.cursor.dir/vnd.${BuildConfig.CONTENT_PROVIDER_AUTHORITY}.stickers"
        "stickers_asset" -> if (uri.lastPathSegment?.endsWith(".png") == true) "image/png" else "image/webp"
        else -> null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException()
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException()

    companion object {
        val PACK_COLUMNS = arrayOf(
            "sticker_pack_identifier", "sticker_pack_name", "sticker_pack_publisher", "sticker_pack_icon",
            "android_play_store_link", "ios_app_download_link", "sticker_pack_publisher_email",
            "sticker_pack_publisher_website", "sticker_pack_privacy_policy_website",
            "sticker_pack_license_agreement_website", "image_data_version",
            "whatsapp_will_not_cache_stickers", "animated_sticker_pack")
    }
}
