/*
 * Asks the package manager which WhatsApp apps are present and asks each app's own content
 * provider whether it already holds one of our packs. It also builds the intent that offers a pack
 * to an app. Packs are named to WhatsApp by this app's provider authority plus the pack id.
 */
package net.raltevan.stickit

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

/** WhatsApp's published sticker-pack contract: which apps are there, what they hold, how to add. */
object WhatsApp {

    data class App(val pkg: String, val label: String)

    val APPS = listOf(App("com.whatsapp", "WhatsApp"), App("com.whatsapp.w4b", "WhatsApp Business"))

    /**
     * An app counts as installed only if getPackageInfo finds it. NameNotFoundException drops it,
     * and the result keeps the order of APPS.
     */
    fun installed(ctx: Context): List<App> = APPS.filter {
        try {
            ctx.packageManager.getPackageInfo(it.pkg, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /** Whether the app has the pack; null when it can't tell. */
    fun hasPack(ctx: Context, app: App, packId: String): Boolean? {
        val uri = Uri.Builder().scheme("content")
            .authority("${app.pkg}.provider.sticker_whitelist_check")
            .appendPath("is_whitelisted")
            .appendQueryParameter("authority", BuildConfig.CONTENT_PROVIDER_AUTHORITY)
            .appendQueryParameter("identifier", packId)
            .build()
        // A null cursor, an empty cursor or any thrown exception gives null. Otherwise a result
        // column of 1 means true and any other value means false.
        return try {
            ctx.contentResolver.query(uri, null, null, null, null)?.use {
                if (it.moveToFirst()) it.getInt(it.getColumnIndexOrThrow("result")) == 1 else null
            }
        } catch (e: Exception) {
            null
        }
    }

    fun addIntent(app: App, pack: Pack): Intent =
        Intent("com.whatsapp.intent.action.ENABLE_STICKER_PACK")
            .setPackage(app.pkg)
            .putExtra("sticker_pack_id", pack.id)
            .putExtra("sticker_pack_authority", BuildConfig.CONTENT_PROVIDER_AUTHORITY)
            .putExtra("sticker_pack_name", pack.name)
}
