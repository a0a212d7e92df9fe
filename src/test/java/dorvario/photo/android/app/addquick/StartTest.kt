/*
 * Drives the app from its launcher screen. Pressing the pick button must start a GET_CONTENT
 * picker for images, which nextPicker checks and consumes. The test then answers it, and on OK,
 * ATop must start AEdit. The editor is built from that very intent, its drawn image is sampled for
 * the test colours, and a save must yield JPEG bytes. A cancelled pick must start nothing and
 * leave ATop open.
 */
package dorvario.photo.android.app.addquick

import android.app.Activity
import android.content.Intent
import dorvario.photo.android.app.addquick.TestSupport.A
import dorvario.photo.android.app.addquick.TestSupport.B
import dorvario.photo.android.app.addquick.TestSupport.assertColor
import dorvario.photo.android.app.addquick.TestSupport.awaitImage
import dorvario.photo.android.app.addquick.TestSupport.makeImage
import dorvario.photo.android.app.addquick.TestSupport.nextPicker
import dorvario.photo.android.app.addquick.TestSupport.pixelAt
import dorvario.photo.android.app.addquick.TestSupport.readSaved
import dorvario.photo.android.app.addquick.TestSupport.render
import dorvario.photo.android.app.addquick.TestSupport.save
import dorvario.photo.android.app.addquick.activity.AEdit
import dorvario.photo.android.app.addquick.activity.ATop
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private fun pick(top: ATop): Intent {
        top.findViewById<android.view.View>(R.id.pick_button).performClick()
        return nextPicker(top)
    }

    @Test
    fun launcherPicksImageEditsAndSaves() {
        val top = Robolectric.buildActivity(ATop::class.java).setup().get()
        // The picker is answered with a fresh image from makeImage as the result's data.
        shadowOf(top).receiveResult(pick(top), Activity.RESULT_OK, Intent().setData(makeImage()))
        val editIntent = shadowOf(top).nextStartedActivity
        assertEquals(AEdit::class.java.name, editIntent.component!!.className)

        // Building the editor from the intent ATop started passes exactly what the launcher sent.
        val edit = Robolectric.buildActivity(AEdit::class.java, editIntent).setup().get()
        val drawn = render(awaitImage(edit))
        // The samples sit at the centres of region A (left half) and region B (upper right
        // quarter), away from the borders, so small scaling shifts stay within the 3-step
        // tolerance.
        assertColor(A, pixelAt(drawn, 0.25f, 0.5f))
        assertColor(B, pixelAt(drawn, 0.75f, 0.25f))

        val bytes = readSaved(save(edit))
        assertEquals(0xFF.toByte(), bytes[0])
        assertEquals(0xD8.toByte(), bytes[1])
        // A literal is used here, so this holds only where the default string for a finished save
        // is "Saved".
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun cancelledPickStaysOnTop() {
        val top = Robolectric.buildActivity(ATop::class.java).setup().get()
        shadowOf(top).receiveResult(pick(top), Activity.RESULT_CANCELED, null)
        // pick already consumed the picker intent, so null means nothing more was started.
        assertNull(shadowOf(top).nextStartedActivity)
        assertFalse(top.isFinishing)
    }
}
