/*
 * Robolectric tests for leaving the editor. Both the Back key and the back button must show the
 * exit confirmation. Cancel keeps the editor open and starts nothing. OK starts the top screen and
 * finishes the editor.
 */
package dorvario.photo.android.app.addquick

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.KeyEvent
import dorvario.photo.android.app.addquick.TestSupport.app
import dorvario.photo.android.app.addquick.TestSupport.assertStarted
import dorvario.photo.android.app.addquick.TestSupport.click
import dorvario.photo.android.app.addquick.TestSupport.openEditor
import dorvario.photo.android.app.addquick.activity.AEdit
import dorvario.photo.android.app.addquick.activity.ATop
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class ExitTest {
    /**
     * Checks that the dialog is the exit confirmation and presses the button. Then it idles the
     * main looper, so work posted by the click runs before the asserts.
     */
    private fun confirm(edit: AEdit, button: Int) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(app.getString(R.string.exit_confirm), shadowOf(dialog).message)
        dialog.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun backKeyAsksAndCancelStays() {
        val edit = openEditor().get()
        // onKeyDown must return true, which consumes Back, so the default handling does not finish
        // the activity.
        assertTrue(edit.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        confirm(edit, DialogInterface.BUTTON_NEGATIVE)
        // Cancel must neither start another screen nor finish the editor.
        assertNull(shadowOf(edit).nextStartedActivity)
        assertFalse(edit.isFinishing)
    }

    @Test
    fun backButtonAsksAndOkGoesToTop() {
        val edit = openEditor().get()
        click(edit, R.id.back_button)
        confirm(edit, DialogInterface.BUTTON_POSITIVE)
        // OK must open the top screen and finish the editor.
        assertStarted(edit, ATop::class.java)
        assertTrue(edit.isFinishing)
    }
}
