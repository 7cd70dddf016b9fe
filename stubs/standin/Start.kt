/*
 * The start, for this machine that has no phone: Robolectric plays Android, with the WhatsApp
 * stand-in installed, and opens the app through its launcher intent as a phone's home screen does.
 * The screen it shows (the main screen and, on a first start, the help dialog) is written to
 * target/start.png. Run by `mvn test -Dtest=Start` (README); the plain test run leaves it out.
 */
package standin

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import net.raltevan.stickit.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        WhatsAppStandIn(app).install()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        repeat(100) { if (ShadowDialog.getLatestDialog() == null) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) } }

        val screen = activity.window.decorView
        val shot = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(shot)
        screen.draw(canvas)
        ShadowDialog.getLatestDialog()?.window?.decorView?.let {
            canvas.drawARGB(0x80, 0, 0, 0)
            canvas.translate((screen.width - it.width) / 2f, (screen.height - it.height) / 2f)
            it.draw(canvas)
        }
        val out = File("target/start.png")
        out.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Stickit started: ${activity.title}; screen written to ${out.absolutePath}")
    }
}
