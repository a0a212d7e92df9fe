/*
 * Robolectric tests for the adjust tab. Each bar is moved and the colour drawn in the editor's
 * view is sampled. Then its reset must bring both the bar and the pixel back. Sample points pick
 * the left-half colour A and the grey corner C. The last test checks that an adjustment also
 * reaches the saved file.
 */
package dorvario.photo.android.app.addquick

import android.graphics.Color
import android.widget.SeekBar
import dorvario.photo.android.app.addquick.TestSupport.A
import dorvario.photo.android.app.addquick.TestSupport.C
import dorvario.photo.android.app.addquick.TestSupport.assertColor
import dorvario.photo.android.app.addquick.TestSupport.click
import dorvario.photo.android.app.addquick.TestSupport.decode
import dorvario.photo.android.app.addquick.TestSupport.graffiti
import dorvario.photo.android.app.addquick.TestSupport.openEditor
import dorvario.photo.android.app.addquick.TestSupport.pixelAt
import dorvario.photo.android.app.addquick.TestSupport.readSaved
import dorvario.photo.android.app.addquick.TestSupport.render
import dorvario.photo.android.app.addquick.TestSupport.save
import dorvario.photo.android.app.addquick.TestSupport.seek
import dorvario.photo.android.app.addquick.activity.AEdit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdjustTest {
    /**
     * Point (0.25, 0.5) lies in the A half of the image, and (0.75, 0.75) lies in the C corner.
     */
    private fun drawnA(edit: AEdit) = pixelAt(render(graffiti(edit)!!), 0.25f, 0.5f)
    private fun drawnC(edit: AEdit) = pixelAt(render(graffiti(edit)!!), 0.75f, 0.75f)

    /** Moves a bar, checks the drawn colour, then presses its reset and checks both are back. */
    private fun adjustAndReset(edit: AEdit, bar: Int, progress: Int, reset: Int, middle: Int, check: (Int) -> Unit) {
        // The order matters. The check runs before the reset. Then the bar must be back at its
        // middle value and the pixel back at the unadjusted colour.
        seek(edit, bar, progress)
        check(drawnA(edit))
        click(edit, reset)
        assertEquals(middle, edit.findViewById<SeekBar>(bar).progress)
        assertColor(A, drawnA(edit))
    }

    @Test
    fun barsChangeTheImageAndResetsPutThemBack() {
        val edit = openEditor().get()
        // Brightness +50 adds 100 to every channel.
        adjustAndReset(edit, R.id.seekbar_brightness, 100, R.id.reset_brightness_button, 50) {
            assertColor(Color.rgb(255, 200, 150), it)
        }
        // Contrast 1.5 stretches around mid-grey, which stays.
        adjustAndReset(edit, R.id.seekbar_contrast, 100, R.id.reset_contrast_button, 50) {
            // Taking A as (200, 100, 50), which the brightness and hue results fit: (200 − 128) ×
            // 1.5 + 128 = 236, (100 − 128) × 1.5 + 128 = 86, (50 − 128) × 1.5 + 128 = 11.
            assertColor(Color.rgb(236, 86, 11), it)
            assertColor(C, drawnC(edit))
        }
        // Saturation 0 gives the luma grey.
        adjustAndReset(edit, R.id.seekbar_saturation, 0, R.id.reset_saturation_button, 50) {
            // 0.2126 × 200 + 0.7152 × 100 + 0.0722 × 50 ≈ 117.6, which rounds to 118 on every
            // channel.
            assertColor(Color.rgb(118, 118, 118), it)
        }
        // Hue 120 takes red from green, green from blue and blue from red.
        adjustAndReset(edit, R.id.seekbar_hue, 300, R.id.reset_hue_button, 180) {
            assertColor(Color.rgb(100, 50, 200), it)
        }
        // Full clarity shows the tone layer: the contrast curve pushes channels from mid-grey.
        adjustAndReset(edit, R.id.seekbar_alpha, 255, R.id.reset_alpha_button, 0) {
            assertTrue(Color.red(it) > 210 && Color.green(it) < 95 && Color.blue(it) < 40)
            assertColor(C, drawnC(edit))
        }
    }

    @Test
    fun adjustmentsAreSaved() {
        val edit = openEditor().get()
        seek(edit, R.id.seekbar_saturation, 0)
        val saved = decode(readSaved(save(edit)))
        // The saved file is decoded back from storage, so the change must survive saving, not only
        // drawing.
        assertColor(Color.rgb(118, 118, 118), pixelAt(saved, 0.25f, 0.5f), 6)
    }
}
