/*
 * Robolectric tests for comparing with the original. Holding the compare button draws the
 * unadjusted image and hides the adjust panel, and releasing it restores both. Touching the image
 * on the adjust tab also hides the panel until the finger lifts; this is the tab the editor opens
 * with.
 */
package dorvario.photo.android.app.addquick

import android.graphics.Color
import android.view.MotionEvent
import android.view.View
import dorvario.photo.android.app.addquick.TestSupport.A
import dorvario.photo.android.app.addquick.TestSupport.assertColor
import dorvario.photo.android.app.addquick.TestSupport.graffiti
import dorvario.photo.android.app.addquick.TestSupport.openEditor
import dorvario.photo.android.app.addquick.TestSupport.pixelAt
import dorvario.photo.android.app.addquick.TestSupport.render
import dorvario.photo.android.app.addquick.TestSupport.seek
import dorvario.photo.android.app.addquick.TestSupport.touch
import dorvario.photo.android.app.addquick.activity.AEdit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CompareTest {
    private fun panel(edit: AEdit) = edit.findViewById<View>(R.id.panel_adjust).visibility
    private fun drawnA(edit: AEdit) = pixelAt(render(graffiti(edit)!!), 0.25f, 0.5f)

    @Test
    fun holdingCompareShowsTheOriginalAndHidesThePanel() {
        val edit = openEditor().get()
        // Saturation 0 turns the A half into the luma grey, a colour easy to tell apart from A.
        seek(edit, R.id.seekbar_saturation, 0)
        val grey = Color.rgb(118, 118, 118)
        assertColor(grey, drawnA(edit))
        val compare = edit.findViewById<View>(R.id.compare_button)
        touch(compare, MotionEvent.ACTION_DOWN)
        // While the button is held the original colour shows, although the bar still sits at 0.
        assertColor(A, drawnA(edit))
        assertEquals(View.GONE, panel(edit))
        touch(compare, MotionEvent.ACTION_UP)
        // After release the adjustment comes back without the bar being touched again.
        assertColor(grey, drawnA(edit))
        assertEquals(View.VISIBLE, panel(edit))
    }

    @Test
    fun touchingTheImageOnTheAdjustTabHidesThePanel() {
        val edit = openEditor().get()
        val view = graffiti(edit)!!
        // No tab is clicked, so this runs on the tab the editor opens with.
        touch(view, MotionEvent.ACTION_DOWN)
        assertEquals(View.GONE, panel(edit))
        touch(view, MotionEvent.ACTION_UP)
        assertEquals(View.VISIBLE, panel(edit))
    }
}
