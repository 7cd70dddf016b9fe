/*
 * Exercises MainActivity under Robolectric. It covers the first-run help dialog, the two ways of
 * picking media, and the pack row's counts, hints and WhatsApp buttons. It also covers the
 * messages after a save, viewing and deleting stickers, and the repair of still stickers on start.
 * Packs are made with seedStickers, and WhatsApp's presence and its knowledge of a pack are set
 * through WhatsAppStandIn before the screen is refreshed. Results arrive on the main looper, so
 * they are awaited with waitFor.
 */
package net.raltevan.stickit

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.AnimatedImageDrawable
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.WhatsAppStandIn

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun toast(text: String) = waitFor(text) { ShadowToast.getTextOfLatestToast() == text }

    /**
     * Waits until the first pack row holds at least one thumbnail, then returns the first one.
     */
    private fun MainActivity.thumb(): ImageView {
        waitFor("thumbnail") { row().grid.childCount > 0 }
        return row().grid.getChildAt(0) as ImageView
    }

    /**
     * The entry added to WhatsAppStandIn's taken set to make a pack count as already in WhatsApp:
     * the provider authority, a slash and the pack id.
     */
    private fun inWhatsApp(pack: Pack) = "${BuildConfig.CONTENT_PROVIDER_AUTHORITY}/${pack.id}"

    @Test
    fun firstStartShowsEmptyListAndHelpOnlyOnce() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val first = startMain(launch)
        waitFor("help") { latestDialog()?.isShowing == true }
        assertEquals("How it works", latestDialog()!!.title())
        assertEquals(View.VISIBLE, first.findViewById<View>(R.id.empty).visibility)

        // Clearing the latest shadow dialog means a null after the second start proves no help was
        // shown, because the helpSeen flag written on the first run persists.
        ShadowDialog.reset()
        startMain(launch)
        idle()
        assertNull(latestDialog())
        first.findViewById<com.google.android.material.appbar.MaterialToolbar>(R.id.toolbar)
            .menu.performIdentifierAction(R.id.help, 0)
        assertEquals("How it works", latestDialog()!!.title())
    }

    @Test
    fun pickerAndFilesOpenTheCreateScreen() {
        helpSeen()
        val a = startMain()
        val picked = Uri.parse("content://media/picker/0/1")
        // Each button must launch its own picker action. A picked URI returned with RESULT_OK then
        // opens CreateActivity with that same URI as its data.
        for ((button, action) in listOf(R.id.fab to MediaStore.ACTION_PICK_IMAGES, R.id.fromFiles to Intent.ACTION_OPEN_DOCUMENT)) {
            a.findViewById<View>(button).performClick()
            val request = shadowOf(a).nextStartedActivityForResult.intent
            assertEquals(action, request.action)
            shadowOf(a).receiveResult(request, Activity.RESULT_OK, Intent().setData(picked))
            val create = shadowOf(a).nextStartedActivity
            assertEquals(CreateActivity::class.java.name, create.component?.className)
            assertEquals(picked, create.data)
            if (button == R.id.fromFiles)
                // Only the files route limits the MIME types, to images and videos.
                assertArrayEquals(arrayOf("image/*", "video/*"), request.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        }
    }

    @Test
    fun packRowShowsCountThumbnailsHintAndAppButtons() {
        helpSeen()
        seedStickers(1)
        val a = startMain()
        assertEquals("Stickit", a.row().name.text.toString())
        assertEquals("1/30", a.row().count.text.toString())
        assertTrue(a.thumb().drawable != null)
        // WhatsApp needs at least three stickers, so with one sticker the hint asks for 3 − 1 = 2
        // more, and with two it asks for one more.
        assertEquals("2 more stickers and you can add this pack to WhatsApp (it needs at least 3)", a.row().hint.text.toString())

        seedStickers(1)
        a.refresh()
        waitFor("2/30") { a.row().count.text.toString() == "2/30" }
        assertEquals("One more sticker and you can add this pack to WhatsApp (it needs at least 3)", a.row().hint.text.toString())
        assertEquals(2, a.row().grid.adapter!!.itemCount)

        seedStickers(1)
        a.refresh()
        // At three stickers the hint turns to the install state. With no WhatsApp app there are no
        // buttons, and once both apps exist there is one button each, in APPS order.
        waitFor("not installed") { a.row().hint.text.toString() == "WhatsApp is not installed on this phone" }
        assertEquals(emptyList<String>(), a.buttons())

        WhatsAppStandIn(app).install()
        WhatsAppStandIn(app, "com.whatsapp.w4b").install()
        a.refresh()
        waitFor("buttons") { a.buttons() == listOf("Add to WhatsApp", "Add to WhatsApp Business") }
    }

    /** The app comes back to the main screen, as a save brings it, with the intent. */
    private fun org.robolectric.android.controller.ActivityController<MainActivity>.back(i: Intent) =
        pause().stop().newIntent(i).restart().start().resume()

    @Test
    fun afterSaveOffersTheNextStep() {
        helpSeen()
        val pack = seedStickers(1)
        val saved = Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_SAVED_PACK, pack.id)
        val c = Robolectric.buildActivity(MainActivity::class.java, saved).setup()
        toast("Saved! 2 more stickers and you can add the pack to WhatsApp")

        // At three stickers with no WhatsApp the save only confirms. Once WhatsApp is installed
        // but lacks the pack, a dialog offers to add it. Once WhatsApp holds the pack, a different
        // dialog appears, and its positive button starts WhatsApp for a result.
        seedStickers(2)
        c.back(saved)
        toast("Saved ✓ (WhatsApp is not installed)")

        val wa = WhatsAppStandIn(app).install()
        c.back(saved)
        waitFor("ready dialog") { latestDialog()?.title() == "3 stickers ✓" }
        val ready = latestDialog() as androidx.appcompat.app.AlertDialog
        assertEquals("Add to WhatsApp", ready.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())

        wa.taken += inWhatsApp(pack)
        c.back(saved)
        waitFor("saved dialog") { latestDialog()?.title() == "Sticker saved ✓" }
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        assertEquals("com.whatsapp", shadowOf(c.get()).nextStartedActivityForResult.intent.`package`)
    }

    @Test
    fun viewStickerThenDeleteTheLastOne() {
        helpSeen()
        seedStickers(1)
        val a = startMain()
        a.thumb().performClick()
        val big = latestDialog()!!.findViewById<ImageView>(R.id.big)
        // Tapping a thumbnail opens a dialog whose large image is an animated drawable. The
        // dialog's negative button leads to the delete confirmation.
        assertTrue(big.drawable is AnimatedImageDrawable)

        clickDialog(DialogInterface.BUTTON_NEGATIVE)
        waitFor("confirm") { latestDialog()?.title() == "Delete this sticker?" }
        // Deleting the only sticker deletes the whole pack, which leaves PackStore empty and the
        // empty view showing.
        assertEquals("This is the last sticker, so the pack will be deleted.", latestDialog()!!.message())
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        toast("Deleted")
        waitFor("empty") { a.findViewById<View>(R.id.empty).visibility == View.VISIBLE }
        assertEquals(emptyList<Pack>(), PackStore.load(app))
    }

    @Test
    fun deleteConfirmationTellsWhatWhatsAppWillSee() {
        val wa = WhatsAppStandIn(app).install()
        helpSeen()
        val pack = seedStickers(4)
        wa.taken += inWhatsApp(pack)
        val a = startMain()
        // A long press goes straight to the delete confirmation. Because WhatsApp holds the pack,
        // the message reminds the user to update it there.
        a.thumb().performLongClick()
        waitFor("confirm") { latestDialog()?.title() == "Delete this sticker?" }
        assertEquals("After deleting, tap \"Update\" so it's removed from WhatsApp too.", latestDialog()!!.message())

        // The tray file is removed before confirming. After the delete it exists again, the first
        // sticker is gone and the version is one higher.
        val tray = PackStore.file(app, pack.id, pack.trayFile).apply { delete() }
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        waitFor("3/30") { a.row().count.text.toString() == "3/30" }
        val after = PackStore.load(app).single()
        assertEquals(pack.stickers.drop(1), after.stickers)
        assertEquals(pack.version + 1, after.version)
        assertTrue(tray.exists())
        a.waitButton("Update WhatsApp · new changes")

        a.thumb().performLongClick()
        // The pack is now at three stickers, so a further delete would drop below WhatsApp's
        // minimum, and the message says so first.
        waitFor("confirm") { latestDialog()?.message()?.startsWith("This pack is in WhatsApp, and WhatsApp needs at least 3 stickers.") == true }
    }

    @Test
    fun refreshRepairsStillStickers() {
        helpSeen()
        val pack = seedStickers(3)
        val f = PackStore.file(app, pack.id, pack.stickers[0].file)
        // Overwrites the first sticker with a single-frame 512x512 WebP. Starting the screen must
        // turn it back into two frames and raise the version by one.
        f.writeBytes(testBitmap(512, 512).encoded(Bitmap.CompressFormat.WEBP_LOSSLESS))
        startMain()
        waitFor("repair") { PackStore.load(app).single().version == pack.version + 1 }
        assertEquals(2, StickerEncoder.frameCount(f.readBytes()))
    }
}
