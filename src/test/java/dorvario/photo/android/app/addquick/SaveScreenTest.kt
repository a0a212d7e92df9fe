/*
 * Robolectric tests for the save screen. It shows the image passed as a URI string and adds one to
 * the save count each time it opens. Only the top button returns RESULT_OK. It asks for a rating
 * only when the flag is set, and Yes must open the store page and store false under the rating
 * key.
 */
package dorvario.photo.android.app.addquick

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageView
import dorvario.photo.android.app.addquick.TestSupport.app
import dorvario.photo.android.app.addquick.TestSupport.makeImage
import dorvario.photo.android.app.addquick.TestSupport.prefs
import dorvario.photo.android.app.addquick.activity.ASave
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class SaveScreenTest {
    /**
     * Builds the screen with a freshly made image URI and the given rating flag, and runs it
     * through setup.
     */
    private fun open(rating: Boolean): ASave {
        val intent = Intent(app, ASave::class.java)
            .putExtra("SEND_IMAGE_URI", makeImage().toString())
            .putExtra("SEND_AKE_RATING", rating)
        return Robolectric.buildActivity(ASave::class.java, intent).setup().get()
    }

    private fun count() = prefs().getInt(app.getString(R.string.pref_save_count_key), 0)

    @Test
    fun showsTheSavedImageCountsAndTopLeaves() {
        val save = open(false)
        assertNotNull(save.findViewById<ImageView>(R.id.saved_image).drawable)
        // One open stores 1, and the second open below must raise it to 2.
        assertEquals(1, count())
        // Without the rating flag, no dialog appears.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        save.findViewById<View>(R.id.top_button).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(save).resultCode)
        assertTrue(save.isFinishing)
        open(false)
        assertEquals(2, count())
    }

    @Test
    fun backKeepsEditing() {
        val save = open(false)
        save.onBackPressed()
        assertTrue(save.isFinishing)
        // Back sets no result, so the caller sees RESULT_CANCELED and keeps editing.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(save).resultCode)
    }

    @Test
    fun ratingYesOpensTheStoreAndStopsAsking() {
        val save = open(true)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(app.getString(R.string.rating_prompt), shadowOf(dialog).message)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idles the main looper so the click's work, the store launch and the preference write,
        // has run before the asserts.
        shadowOf(Looper.getMainLooper()).idle()
        val store = shadowOf(save).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=${app.packageName}", store.dataString)
        assertFalse(prefs().getBoolean(app.getString(R.string.pref_rating_key), true))
    }
}
