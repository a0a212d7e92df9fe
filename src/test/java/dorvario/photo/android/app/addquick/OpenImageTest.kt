/*
 * Robolectric tests for how the editor gets its image. The cases are a stored URI, the crop
 * hand-off, a picker opened when nothing is stored, a cancelled pick and a stalled load. Every
 * successful path must end in the same fitted view, which assertShowsImage checks. A stream held
 * by a latch stalls the load to trigger the 20-second timeout. The latch is always released in
 * finally, so the blocked reading thread can end.
 */
package dorvario.photo.android.app.addquick

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import dorvario.photo.android.app.addquick.TestSupport.A
import dorvario.photo.android.app.addquick.TestSupport.C
import dorvario.photo.android.app.addquick.TestSupport.app
import dorvario.photo.android.app.addquick.TestSupport.assertColor
import dorvario.photo.android.app.addquick.TestSupport.assertStarted
import dorvario.photo.android.app.addquick.TestSupport.awaitImage
import dorvario.photo.android.app.addquick.TestSupport.graffiti
import dorvario.photo.android.app.addquick.TestSupport.makeImage
import dorvario.photo.android.app.addquick.TestSupport.nextPicker
import dorvario.photo.android.app.addquick.TestSupport.openEditor
import dorvario.photo.android.app.addquick.TestSupport.pixelAt
import dorvario.photo.android.app.addquick.TestSupport.render
import dorvario.photo.android.app.addquick.TestSupport.storeImage
import dorvario.photo.android.app.addquick.activity.AEdit
import dorvario.photo.android.app.addquick.activity.ATop
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.time.Duration
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class OpenImageTest {
    private fun assertShowsImage(activity: AEdit) {
        val view = awaitImage(activity)
        // 4:3 fitted into the 300x300 view area
        assertEquals(300, view.width)
        assertEquals(225, view.height)
        val layout = activity.findViewById<android.view.View>(R.id.graffiti_layout).layoutParams
        assertEquals(300, layout.width)
        assertEquals(225, layout.height)
        val drawn = render(view)
        assertColor(A, pixelAt(drawn, 0.25f, 0.5f))
        assertColor(C, pixelAt(drawn, 0.75f, 0.75f))
    }

    @Test
    fun storedImageLoadsFitted() {
        assertShowsImage(openEditor().get())
    }

    @Test
    fun cropHandOffLoadsTheSameWay() {
        // Only this extra differs from the stored-image path, and the resulting view must be
        // identical.
        val intent = Intent(app, AEdit::class.java).putExtra("From_ACropActivity_Cropped", true)
        assertShowsImage(openEditor(intent = intent).get())
    }

    /** No stored image: a toast, then the picker. */
    private fun openWithoutImage(): AEdit {
        // storeImage is not called, so no URI is stored. setup runs the whole lifecycle before the
        // toast is checked.
        val edit = Robolectric.buildActivity(AEdit::class.java).setup().get()
        assertEquals(app.getString(R.string.load_error), ShadowToast.getTextOfLatestToast())
        nextPicker(edit)
        return edit
    }

    @Test
    fun noStoredImageOpensThePickerAndLoadsItsResult() {
        val edit = openWithoutImage()
        shadowOf(edit).receiveResult(
            Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), Activity.RESULT_OK, Intent().setData(makeImage())
        )
        assertShowsImage(edit)
    }

    @Test
    fun cancelledPickerLeavesOnlyWithoutAnImage() {
        val edit = openWithoutImage()
        // Cancelling with no image leaves for the top screen, since there is nothing to edit.
        shadowOf(edit).receiveResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), Activity.RESULT_CANCELED, null)
        assertStarted(edit, ATop::class.java)
        assertTrue(edit.isFinishing)

        // With an image already loaded, a cancelled pick changes nothing.
        val loaded = openEditor().get()
        shadowOf(loaded).receiveResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), Activity.RESULT_CANCELED, null)
        assertNull(shadowOf(loaded).nextStartedActivity)
        assertFalse(loaded.isFinishing)
    }

    /** Opens the editor on an image whose stream waits for release. */
    private fun openStalled(release: CountDownLatch): ActivityController<AEdit> {
        val uri = Uri.parse("content://media/external/images/media/999")
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) {
            // Blocks the reading thread until the test releases the latch. The empty stream
            // returned after that decodes to nothing.
            release.await()
            ByteArrayInputStream(ByteArray(0)) as InputStream
        }
        storeImage(uri)
        return Robolectric.buildActivity(AEdit::class.java).setup()
    }

    @Test
    fun loadTimeoutLeavesForTheTopScreen() {
        val release = CountDownLatch(1)
        try {
            val edit = openStalled(release).get()
            // Main-looper time is virtual here. 19 s is not yet enough, and one more second
            // reaches the timeout.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19))
            assertFalse(edit.isFinishing)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            assertEquals(app.getString(R.string.load_timeout), ShadowToast.getTextOfLatestToast())
            assertStarted(edit, ATop::class.java)
            assertTrue(edit.isFinishing)
            // The editor leaves without ever creating the drawing view.
            assertNull(graffiti(edit))
        } finally {
            release.countDown()
        }
    }

    @Test
    fun destroyedEditorDropsItsLoadTimeout() {
        val release = CountDownLatch(1)
        try {
            val controller = openStalled(release)
            shadowOf(Looper.getMainLooper()).idle()
            controller.destroy()
            // After destroy, 20 s of looper time must not fire the timeout, so the loading layout
            // stays visible.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
            assertEquals(View.VISIBLE, controller.get().findViewById<View>(R.id.loading_layout).visibility)
        } finally {
            release.countDown()
        }
    }
}
