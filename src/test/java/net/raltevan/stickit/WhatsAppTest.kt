/*
 * Plays through the add and update round trips with WhatsApp, the validation error path, and the
 * content provider as WhatsApp reads it. It also checks hasPack with and without an app installed,
 * using WhatsAppStandIn for the WhatsApp side. answer replies to the intent the screen started and
 * returns null for success or the error text it sent back.
 */
package net.raltevan.stickit

import android.app.Activity
import android.content.DialogInterface
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.WhatsAppStandIn

@RunWith(RobolectricTestRunner::class)
class WhatsAppTest {

    @Test
    fun addThenUpdatePackInWhatsApp() {
        val wa = WhatsAppStandIn(app).install()
        helpSeen()
        seedStickers(3)
        val a = startMain()
        a.waitButton("Add to WhatsApp").performClick()
        assertNull(wa.answer(a))
        // After a successful add the screen shows a dialog, and the row's button changes to the
        // view action. The dialog's positive button opens WhatsApp.
        waitFor("where dialog") { latestDialog()?.title() == "Added to WhatsApp ✓" }
        a.waitButton("✓ In WhatsApp · View")

        clickDialog(DialogInterface.BUTTON_POSITIVE)
        assertEquals("com.whatsapp", shadowOf(a).nextStartedActivity.component?.packageName)

        seedStickers(1)
        a.refresh()
        val update = a.waitButton("Update WhatsApp · new changes")
        update.performClick()
        // Backing out of WhatsApp marks nothing as updated.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        // A cancelled result still rebuilds the row, so this waits for a new button view, compared
        // by identity. The update must still be on offer afterwards.
        waitFor("refresh") { a.row().buttons.getChildAt(0) !== update }
        assertEquals(listOf("Update WhatsApp · new changes"), a.buttons())
        a.waitButton("Update WhatsApp · new changes").performClick()
        assertNull(wa.answer(a))
        waitFor("toast") { ShadowToast.getTextOfLatestToast() == "Updated in WhatsApp ✓" }
        a.waitButton("✓ In WhatsApp · View")
    }

    @Test
    fun validationErrorRepairsAndReports() {
        val wa = WhatsAppStandIn(app).install()
        helpSeen()
        val pack = seedStickers(3)
        val a = startMain()
        val add = a.waitButton("Add to WhatsApp")
        val still = testBitmap(512, 512).encoded(android.graphics.Bitmap.CompressFormat.WEBP_LOSSLESS)
        // The sticker is broken into a still WebP only after the button is shown, so WhatsApp is
        // asked to take the pack while the file is broken.
        PackStore.file(app, pack.id, pack.stickers[1].file).writeBytes(still)
        add.performClick()
        val err = wa.answer(a)!!
        waitFor("repair dialog") { latestDialog()?.title() == "WhatsApp couldn't load the pack" }
        val msg = latestDialog()!!.message()!!
        // The refresh on return repairs too, so which of the two counts the fix varies.
        assertTrue(msg, msg.endsWith("WhatsApp said: $err"))
        assertEquals(2, StickerEncoder.frameCount(PackStore.file(app, pack.id, pack.stickers[1].file).readBytes()))
        // Whichever path repairs the file, the version rises by exactly one.
        assertEquals(pack.version + 1, PackStore.load(app).single().version)
    }

    @Test
    fun providerServesPacksAsWhatsAppReadsThem() {
        val pack = seedStickers(3)
        val base = "content://${BuildConfig.CONTENT_PROVIDER_AUTHORITY}"
        val cr = app.contentResolver
        // Queries go through the real content resolver, so the provider is reached by its
        // authority, as WhatsApp would reach it.
        cr.query(Uri.parse("$base/metadata"), null, null, null, null)!!.use {
            assertEquals(1, it.count)
            it.moveToFirst()
            assertEquals(pack.id, it.getString(it.getColumnIndexOrThrow("sticker_pack_identifier")))
        }
        cr.query(Uri.parse("$base/metadata/${pack.id}"), null, null, null, null)!!.use {
            it.moveToFirst()
            assertEquals("Stickit", it.getString(it.getColumnIndexOrThrow("sticker_pack_name")))
            assertEquals(PackStore.PUBLISHER, it.getString(it.getColumnIndexOrThrow("sticker_pack_publisher")))
            assertEquals("tray.png", it.getString(it.getColumnIndexOrThrow("sticker_pack_icon")))
            // Three seeded stickers leave the pack at version 4, which is sent as text.
            assertEquals("4", it.getString(it.getColumnIndexOrThrow("image_data_version")))
            assertEquals(1, it.getInt(it.getColumnIndexOrThrow("animated_sticker_pack")))
        }
        cr.query(Uri.parse("$base/stickers/${pack.id}"), null, null, null, null)!!.use {
            assertEquals(3, it.count)
            it.moveToFirst()
            assertEquals(pack.stickers[0].file, it.getString(it.getColumnIndexOrThrow("sticker_file_name")))
            assertEquals("😀", it.getString(it.getColumnIndexOrThrow("sticker_emoji")))
        }
        val tray = cr.openInputStream(Uri.parse("$base/stickers_asset/${pack.id}/tray.png"))!!.use { it.readBytes() }
        assertEquals(PackStore.file(app, pack.id, "tray.png").readBytes().toList(), tray.toList())
        val sticker = cr.openInputStream(Uri.parse("$base/stickers_asset/${pack.id}/${pack.stickers[2].file}"))!!
            .use { it.readBytes() }
        assertEquals(2, StickerEncoder.frameCount(sticker))
        // A path escaping the pack folder and a file name the pack does not list both fail with
        // FileNotFoundException.
        for (outside in listOf("../packs.json", "s0.webp"))
            assertThrows(java.io.FileNotFoundException::class.java) {
                cr.openInputStream(Uri.parse("$base/stickers_asset/${pack.id}/$outside"))
            }
    }

    @Test
    fun hasPackIsUnknownWithoutWhatsApp() {
        assertEquals(emptyList<WhatsApp.App>(), WhatsApp.installed(app))
        // With no app installed the query has no provider to reach and gives null. Once the
        // Business app exists, its answer for an unknown pack is false.
        assertNull(WhatsApp.hasPack(app, WhatsApp.APPS[0], "p1"))
        WhatsAppStandIn(app, "com.whatsapp.w4b").install()
        assertEquals(listOf("WhatsApp Business"), WhatsApp.installed(app).map { it.label })
        assertEquals(false, WhatsApp.hasPack(app, WhatsApp.APPS[1], "p1"))
    }
}
