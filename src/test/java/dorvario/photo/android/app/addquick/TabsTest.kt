/*
 * Checks that the editor's tabs switch panels and colours. The adjust tab starts selected.
 * Pressing the move tab must show the move panel with an animation, hide the adjust panel, and
 * swap the colours. Pressing adjust again must restore the first state. The tabs, their labels and
 * the text colours are compared with colour resources, so changing those resources does not break
 * the test.
 */
package dorvario.photo.android.app.addquick

import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView
import dorvario.photo.android.app.addquick.TestSupport.app
import dorvario.photo.android.app.addquick.TestSupport.click
import dorvario.photo.android.app.addquick.TestSupport.openEditor
import dorvario.photo.android.app.addquick.activity.AEdit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TabsTest {
    /**
     * Each tab background must stay a plain ColorDrawable, or this cast throws a
     * ClassCastException.
     */
    private fun background(edit: AEdit, id: Int) = (edit.findViewById<View>(id).background as ColorDrawable).color
    private fun color(id: Int) = app.getColor(id)

    /**
     * tab and label belong to the selected tab, and other and otherLabel to the unselected one;
     * the background of the unselected label is not checked.
     */
    private fun assertSelected(edit: AEdit, tab: Int, label: Int, other: Int, otherLabel: Int) {
        assertEquals(color(R.color.tab_selected_background), background(edit, tab))
        assertEquals(color(R.color.tab_selected_background), background(edit, label))
        assertEquals(color(R.color.tab_selected_foreground), edit.findViewById<TextView>(label).currentTextColor)
        assertEquals(color(R.color.tab_background), background(edit, other))
        assertEquals(color(R.color.tab_text), edit.findViewById<TextView>(otherLabel).currentTextColor)
    }

    @Test
    fun tabsSwitchPanelsAndHighlight() {
        val edit = openEditor().get()
        assertSelected(edit, R.id.tab_adjust, R.id.label_adjust, R.id.tab_move, R.id.label_move)
        // Clicked without idling, so the animation started by showing the panel is still attached
        // when the next assertion runs.
        edit.findViewById<View>(R.id.tab_move).performClick()
        val move = edit.findViewById<View>(R.id.panel_move)
        assertEquals(View.VISIBLE, move.visibility)
        assertNotNull(move.animation)
        assertEquals(View.GONE, edit.findViewById<View>(R.id.panel_adjust).visibility)
        assertSelected(edit, R.id.tab_move, R.id.label_move, R.id.tab_adjust, R.id.label_adjust)
        // This click idles the main looper, so the move panel's hiding has taken effect before the
        // checks.
        click(edit, R.id.tab_adjust)
        assertEquals(View.GONE, move.visibility)
        assertEquals(View.VISIBLE, edit.findViewById<View>(R.id.panel_adjust).visibility)
        assertSelected(edit, R.id.tab_adjust, R.id.label_adjust, R.id.tab_move, R.id.label_move)
    }
}
