package net.raltevan.stickit

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun firstStartShowsEmptyListAndHelpOnlyOnce() {
        val first = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor("help") { latestDialog()?.isShowing == true }
        assertEquals("How it works", latestDialog()!!.title())
        assertEquals(View.VISIBLE, first.findViewById<View>(R.id.empty).visibility)

        ShadowDialog.reset()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor { true }
        assertNull(latestDialog())
    }
}
