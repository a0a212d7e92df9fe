/*
 * Robolectric tests for the move tab: flips, rotation, zoom, one-finger panning and two-finger
 * pinching. Each is checked by sampling pixels of the rendered editor view. A fills the left half,
 * B the top-right quarter and C the bottom-right quarter. A fully transparent pixel means the view
 * shows no image there. Reset must undo zoom and panning.
 */
package dorvario.photo.android.app.addquick

import android.graphics.Bitmap
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import dorvario.photo.android.app.addquick.TestSupport.A
import dorvario.photo.android.app.addquick.TestSupport.B
import dorvario.photo.android.app.addquick.TestSupport.C
import dorvario.photo.android.app.addquick.TestSupport.assertColor
import dorvario.photo.android.app.addquick.TestSupport.click
import dorvario.photo.android.app.addquick.TestSupport.graffiti
import dorvario.photo.android.app.addquick.TestSupport.openEditor
import dorvario.photo.android.app.addquick.TestSupport.pixelAt
import dorvario.photo.android.app.addquick.TestSupport.render
import dorvario.photo.android.app.addquick.TestSupport.touch
import dorvario.photo.android.app.addquick.TestSupport.waitFor
import dorvario.photo.android.app.addquick.activity.AEdit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MoveTest {
    private fun openMoveTab(): AEdit {
        val edit = openEditor().get()
        click(edit, R.id.tab_move)
        return edit
    }

    private fun drawn(edit: AEdit): Bitmap = render(graffiti(edit)!!)

    /**
     * Alpha 0 means the sampled point lies outside the drawn image.
     */
    private fun assertEmpty(pixel: Int) = assertEquals(0, android.graphics.Color.alpha(pixel))

    @Test
    fun flipsMirrorTheImage() {
        val edit = openMoveTab()
        click(edit, R.id.flip_button_1)
        // After the horizontal flip, A is in the right half and B in the top-left.
        assertColor(A, pixelAt(drawn(edit), 0.75f, 0.5f))
        assertColor(B, pixelAt(drawn(edit), 0.25f, 0.25f))
        // The label acts like its button and flips back, so only the vertical flip applies next.
        // That puts C at the top-right and B at the bottom-right.
        click(edit, R.id.flip_label_1)
        click(edit, R.id.flip_button_2)
        assertColor(C, pixelAt(drawn(edit), 0.75f, 0.25f))
        assertColor(B, pixelAt(drawn(edit), 0.75f, 0.75f))
    }

    @Test
    fun rotateSwapsTheViewAreaAndFlipsFollowTheScreen() {
        val edit = openMoveTab()
        click(edit, R.id.rotate_button)
        val layout = edit.findViewById<View>(R.id.graffiti_layout).layoutParams
        // The 300 × 225 view area becomes 225 × 300 after a quarter turn.
        assertEquals(225, layout.width)
        assertEquals(300, layout.height)
        // waitFor lets the new layout size reach the view before it is rendered.
        waitFor { graffiti(edit)!!.width == 225 }
        // A quarter turn clockwise: the left half goes to the top, the grey corner to the bottom left.
        assertColor(A, pixelAt(drawn(edit), 0.5f, 0.25f))
        assertColor(C, pixelAt(drawn(edit), 0.25f, 0.75f))
        assertColor(B, pixelAt(drawn(edit), 0.75f, 0.75f))
        // At 90 degrees the horizontal flip still mirrors left and right on screen.
        click(edit, R.id.flip_button_1)
        // Mirroring on screen swaps C at the bottom-left with B at the bottom-right.
        assertColor(B, pixelAt(drawn(edit), 0.25f, 0.75f))
        assertColor(C, pixelAt(drawn(edit), 0.75f, 0.75f))
    }

    @Test
    fun zoomAndResetView() {
        val edit = openMoveTab()
        click(edit, R.id.zoom_out_button)
        // Zoomed out, the image no longer covers the top-left corner.
        assertEmpty(pixelAt(drawn(edit), 0.01f, 0.01f))
        click(edit, R.id.zoom_in_label)
        // The label and the button each zoom in once, so the net zoom is one step in and A covers
        // the corner.
        click(edit, R.id.zoom_in_button)
        assertColor(A, pixelAt(drawn(edit), 0.01f, 0.01f))
        click(edit, R.id.zoom_out_label)
        click(edit, R.id.zoom_out_label)
        // Two zoom-outs come first, then reset must bring back the fitted view with A and B at the
        // top corners.
        click(edit, R.id.reset_button)
        assertColor(A, pixelAt(drawn(edit), 0.01f, 0.01f))
        assertColor(B, pixelAt(drawn(edit), 0.99f, 0.01f))
    }

    @Test
    fun oneFingerPansAndResetReturns() {
        val edit = openMoveTab()
        val view = graffiti(edit)!!
        touch(view, MotionEvent.ACTION_DOWN, 150f, 100f)
        // A 50-pixel drag to the right. x = 0.05 × 300 = 15 is now left of the image, and x = 0.6
        // × 300 = 180 shows source x 130, which is in A.
        touch(view, MotionEvent.ACTION_MOVE, 200f, 100f)
        touch(view, MotionEvent.ACTION_UP, 200f, 100f)
        assertEmpty(pixelAt(drawn(edit), 0.05f, 0.5f))
        assertColor(A, pixelAt(drawn(edit), 0.6f, 0.25f))
        click(edit, R.id.reset_label)
        assertColor(A, pixelAt(drawn(edit), 0.05f, 0.5f))
    }

    @Test
    fun twoFingersPinch() {
        val edit = openMoveTab()
        val view = graffiti(edit)!!
        touch(view, MotionEvent.ACTION_DOWN, 100f, 112f)
        pinch(view, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100f, 200f)
        // The spacing goes from 100 (100 to 200) to 50 (125 to 175) around the same midpoint 150.
        // So the 300-wide image spans 75 to 225: x 30 is empty, and x 120 maps to source 90, which
        // is in A.
        pinch(view, MotionEvent.ACTION_MOVE, 125f, 175f)
        // Half the spacing: half the size around the fingers' midpoint.
        assertEmpty(pixelAt(drawn(edit), 0.1f, 0.5f))
        assertColor(A, pixelAt(drawn(edit), 0.4f, 0.5f))
    }

    /**
     * Sends a two-pointer event with ids 0 and 1, both at y 112, about the middle of the 225-high
     * view.
     */
    private fun pinch(view: View, action: Int, x0: Float, x1: Float) {
        val props = Array(2) { MotionEvent.PointerProperties().apply { id = it } }
        val coords = arrayOf(x0, x1).map { MotionEvent.PointerCoords().apply { x = it; y = 112f } }.toTypedArray()
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 2, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
    }
}
