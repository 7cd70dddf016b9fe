/*
 * Stand-in for the WhatsApp app (com.whatsapp) and WhatsApp Business (com.whatsapp.w4b), which
 * these machines lack. Compiled for the tests and the start only; not part of the app.
 *
 * It makes the app look installed in Robolectric, answers is_whitelisted from the packs it has
 * taken, and, given the ENABLE_STICKER_PACK request an activity sent, reads the pack through the
 * sender's content provider as WhatsApp does, checks it against WhatsApp's rules for animated
 * packs and answers RESULT_OK, or RESULT_CANCELED with a validation_error.
 */
package standin

import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ComponentName
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver

/**
 * Imitates WhatsApp in Robolectric: install registers the package, a launcher activity and a
 * whitelist provider that reports 1 for an authority/identifier pair only after answer accepted
 * it. answer takes the activity's last started-for-result ENABLE_STICKER_PACK intent, validates
 * the pack through the sender's metadata, stickers and stickers_asset paths, and returns RESULT_OK
 * or RESULT_CANCELED with validation_error, checking only name, image_data_version, count, tray
 * dimensions and each sticker's size, format and 512x512 canvas.
 */
class WhatsAppStandIn(private val app: Application, val pkg: String = "com.whatsapp") {

    /** "authority/identifier" of every pack this app has taken. */
    val taken = mutableSetOf<String>()

    fun install(): WhatsAppStandIn {
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg }
        })
        val main = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        ShadowContentResolver.registerProviderInternal("$pkg.provider.sticker_whitelist_check", Whitelist())
        return this
    }

    private inner class Whitelist : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor {
            require(uri.lastPathSegment == "is_whitelisted")
            val key = "${uri.getQueryParameter("authority")}/${uri.getQueryParameter("identifier")}"
            return MatrixCursor(arrayOf("result")).apply { addRow(arrayOf(if (key in taken) 1 else 0)) }
        }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    /** Takes the add request [activity] sent last and answers it; returns the validation error, if any. */
    fun answer(activity: Activity): String? {
        val sent = shadowOf(activity).nextStartedActivityForResult ?: error("no request was sent")
        val i = sent.intent
        require(i.action == "com.whatsapp.intent.action.ENABLE_STICKER_PACK" && i.`package` == pkg)
        val authority = i.getStringExtra("sticker_pack_authority")!!
        val id = i.getStringExtra("sticker_pack_id")!!
        val err = validate(authority, id)
        if (err == null) {
            taken += "$authority/$id"
            shadowOf(activity).receiveResult(i, Activity.RESULT_OK, null)
        } else {
            shadowOf(activity).receiveResult(i, Activity.RESULT_CANCELED, Intent().putExtra("validation_error", err))
        }
        return err
    }

    private fun validate(authority: String, id: String): String? {
        val cr = app.contentResolver
        val base = Uri.parse("content://$authority")
        fun bytes(name: String) = cr.openAssetFileDescriptor(base.buildUpon()
            .appendPath("stickers_asset").appendPath(id).appendPath(name).build(), "r")!!
            .createInputStream().use { it.readBytes() }

        val (tray, animated) = cr.query(base.buildUpon().appendPath("metadata").appendPath(id).build(),
            null, null, null, null)!!.use {
            if (!it.moveToFirst()) return "Pack $id not found"
            if (it.getString(it.getColumnIndexOrThrow("sticker_pack_name")).isNullOrEmpty()) return "Pack has no name"
            if (it.getString(it.getColumnIndexOrThrow("image_data_version")).isNullOrEmpty()) return "No image_data_version"
            it.getString(it.getColumnIndexOrThrow("sticker_pack_icon")) to
                (it.getInt(it.getColumnIndexOrThrow("animated_sticker_pack")) == 1)
        }
        val stickers = cr.query(base.buildUpon().appendPath("stickers").appendPath(id).build(),
            null, null, null, null)!!.use {
            generateSequence { if (it.moveToNext()) it.getString(it.getColumnIndexOrThrow("sticker_file_name")) else null }.toList()
        }
        if (stickers.size !in 3..30) return "A pack needs 3 to 30 stickers, this one has ${stickers.size}"

        val png = bytes(tray)
        val be = ByteBuffer.wrap(png).order(ByteOrder.BIG_ENDIAN)
        if (png.size < 24 || be.getInt(12) != 0x49484452 || be.getInt(16) != 96 || be.getInt(20) != 96)
            return "Tray icon must be a 96x96 PNG"

        for (name in stickers) {
            val webp = bytes(name)
            // Every sticker is held to 500 KB whether or not the pack is animated, while WhatsApp
            // limits static stickers to 100 KB.
            if (webp.size > 500 * 1024) return "Sticker $name is larger than 500 KB"
            val le = ByteBuffer.wrap(webp).order(ByteOrder.LITTLE_ENDIAN)
            val header = String(webp.copyOf(16), Charsets.ISO_8859_1)
            if (!header.startsWith("RIFF") || header.substring(8, 16) != "WEBPVP8X") {
                return if (header.startsWith("RIFF") && header.substring(8, 12) == "WEBP")
                    "Sticker $name is not animated" else "Sticker $name is not a WebP"
            }
            val w = 1 + (le.getInt(24) and 0xFFFFFF)
            val h = 1 + (le.getInt(27) and 0xFFFFFF)
            if (w != 512 || h != 512) return "Sticker $name is ${w}x$h, not 512x512"
            if (animated != (webp[20].toInt() and 0x02 != 0)) return "Sticker $name is not animated"
        }
        return null
    }
}
