/*
 * Robolectric tests of saving from the editor. Each test opens AEdit on an image written through
 * TestSupport, presses Save, waits for the ASave screen to be started for a result, and reads the
 * written bytes back from MediaStore through the SEND_IMAGE_URI extra of that intent. The failure
 * tests register NoInsertProvider under the MediaStore authority, so the save's insert gives no
 * record. While `gate` is set, that insert also blocks on the latch, which keeps a save running
 * past its time limit. The rating tests change the JVM-wide default locale, and `restoreLocale`
 * puts it back after every test.
 */
package dorvario.photo.android.app.addquick

import android.app.Activity
import android.app.ActivityManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.View
import dorvario.photo.android.app.addquick.TestSupport.app
import dorvario.photo.android.app.addquick.TestSupport.assertStarted
import dorvario.photo.android.app.addquick.TestSupport.click
import dorvario.photo.android.app.addquick.TestSupport.decode
import dorvario.photo.android.app.addquick.TestSupport.makeImage
import dorvario.photo.android.app.addquick.TestSupport.openEditor
import dorvario.photo.android.app.addquick.TestSupport.prefs
import dorvario.photo.android.app.addquick.TestSupport.readSaved
import dorvario.photo.android.app.addquick.TestSupport.save
import dorvario.photo.android.app.addquick.TestSupport.waitFor
import dorvario.photo.android.app.addquick.activity.AEdit
import dorvario.photo.android.app.addquick.activity.ASave
import dorvario.photo.android.app.addquick.activity.ATop
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.Locale
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class SaveTest {
    /**
     * Captured when the test instance is built, before any test changes the default locale, so
     * restoreLocale can put back the runner's own locale.
     */
    private val locale = Locale.getDefault()

    companion object {
        // The save's insert runs on another thread than the test, so the field is volatile so that
        // thread sees the latch the test sets or clears; null means insert returns at once.
        @Volatile
        var gate: CountDownLatch? = null
    }

    @After
    fun restoreLocale() = Locale.setDefault(locale)

    @Test
    fun savesJpegAtSourceResolutionThroughMediaStore() {
        // With the memory class set to 64 MB, the saved image must still keep the source's full
        // 800x600 size.
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setMemoryClass(64)
        val edit = openEditor(makeImage(width = 800, height = 600)).get()
        val intent = save(edit)
        // The default of true makes the test fail if the extra is missing, so the first save must
        // send the extra and set it to false.
        assertFalse(intent.getBooleanExtra("SEND_AKE_RATING", true))
        val uri = Uri.parse(intent.getStringExtra("SEND_IMAGE_URI"))
        assertTrue(uri.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()))
        val bytes = readSaved(intent)
        // JPEG data starts with the bytes FF D8, so byte 1 tells JPEG from PNG.
        assertEquals(0xD8.toByte(), bytes[1])
        val saved = decode(bytes)
        assertEquals(800, saved.width)
        assertEquals(600, saved.height)
        assertEquals(app.getString(R.string.saved), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun savesWithTheDefaultSaveMode() {
        val edit = openEditor().get()
        // The mode is removed after the editor opened, since openEditor stores "photo"; with no
        // mode stored at save time the output must still be JPEG.
        prefs().edit().remove(app.getString(R.string.pref_save_mode_key)).commit()
        assertEquals(0xD8.toByte(), readSaved(save(edit))[1])
    }

    @Test
    fun webpSourceIsSavedAsPng() {
        val edit = openEditor(makeImage("image/webp", android.graphics.Bitmap.CompressFormat.WEBP)).get()
        val bytes = readSaved(save(edit))
        // A PNG signature is one byte 0x89 followed by the letters "PNG", so bytes 1 to 3 must
        // read "PNG" even though the source was WEBP.
        assertEquals("PNG", String(bytes, 1, 3))
    }

    @Test
    fun buttonsAndBackAreIgnoredWhileSaving() {
        val edit = openEditor().get()
        // These clicks run without idling the looper, so the save is still in progress when the
        // move tab is pressed and Back is sent.
        edit.findViewById<View>(R.id.tab_save).performClick()
        edit.findViewById<View>(R.id.tab_move).performClick()
        assertEquals(View.GONE, edit.findViewById<View>(R.id.panel_move).visibility)
        // While saving, the Back key is consumed (true) and opens no dialog.
        assertTrue(edit.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        // Lets the save run to its end, so it does not leak into the next test.
        waitFor { shadowOf(edit).peekNextStartedActivityForResult() != null }
    }

    /** A media store that can't create a record; while a gate is set, it waits for it first. */
    class NoInsertProvider : ContentProvider() {
        override fun onCreate() = true
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun getType(uri: Uri): String? = null
        /**
         * The gate is awaited before returning null, so a set latch keeps the save stuck until the
         * test counts it down.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? {
            gate?.await()
            return null
        }
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun failedWriteShowsFailureAndReturnsToIdle() {
        val edit = openEditor().get()
        // Registered only after the editor has read the source image, so only the save's insert
        // reaches this provider.
        Robolectric.setupContentProvider(NoInsertProvider::class.java, MediaStore.AUTHORITY)
        click(edit, R.id.tab_save)
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.save_failed) }
        assertNull(shadowOf(edit).peekNextStartedActivityForResult())
        // After the failure the loading overlay is hidden and the tabs respond again.
        assertEquals(View.GONE, edit.findViewById<View>(R.id.loading_layout).visibility)
        click(edit, R.id.tab_move)
        assertEquals(View.VISIBLE, edit.findViewById<View>(R.id.panel_move).visibility)
    }

    @Test
    fun saveTimeoutGivesUpAndTheNextSaveRuns() {
        val edit = openEditor().get()
        Robolectric.setupContentProvider(NoInsertProvider::class.java, MediaStore.AUTHORITY)
        gate = CountDownLatch(1)
        try {
            click(edit, R.id.tab_save)
            // After 19 s of main-looper time there is no toast, and after 20 s there is one, so
            // the save's time limit lies between 19 and 20 seconds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19))
            assertNull(ShadowToast.getTextOfLatestToast())
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            assertEquals(app.getString(R.string.save_failed), ShadowToast.getTextOfLatestToast())
        } finally {
            // Runs even when an assertion failed: the latch is released so the blocked insert
            // thread can finish, and gate is cleared so later inserts return at once.
            ShadowToast.reset()
            gate!!.countDown()
            gate = null
        }
        // The given-up save ends on its own once the store answers.
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        // Cleared so that the next wait sees only the toast of the second save, which must fail
        // promptly rather than wait behind the given-up one.
        ShadowToast.reset()
        click(edit, R.id.tab_save)
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.save_failed) }
    }

    /**
     * Stores the save count before a fresh editor and save; a missing extra counts as no rating.
     */
    private fun ratingAsked(count: Int): Boolean {
        prefs().edit().putInt(app.getString(R.string.pref_save_count_key), count).commit()
        return save(openEditor().get()).getBooleanExtra("SEND_AKE_RATING", false)
    }

    @Test
    fun ratingIsAskedOnlyInJapaneseOnCounts3And7() {
        // Japan with counts 3 and 7 asks; count 4 in Japan and count 3 in the US do not.
        Locale.setDefault(Locale.JAPAN)
        assertTrue(ratingAsked(3))
        assertTrue(ratingAsked(7))
        assertFalse(ratingAsked(4))
        Locale.setDefault(Locale.US)
        assertFalse(ratingAsked(3))
    }

    @Test
    fun saveScreenResultLeavesOrKeepsEditingWithFreshCounters() {
        Locale.setDefault(Locale.JAPAN)
        val edit = openEditor().get()
        val first = save(edit)
        assertFalse(first.getBooleanExtra("SEND_AKE_RATING", true))
        // The save screen counted up to 3; any result but OK keeps editing and rereads it.
        prefs().edit().putInt(app.getString(R.string.pref_save_count_key), 3).commit()
        // A cancelled result keeps the editor open and shows the adjust panel again.
        shadowOf(edit).receiveResult(first, Activity.RESULT_CANCELED, null)
        assertFalse(edit.isFinishing)
        assertEquals(View.VISIBLE, edit.findViewById<View>(R.id.panel_adjust).visibility)
        val second = save(edit)
        // The stored count of 3 is reread, so this second save asks for a rating.
        assertTrue(second.getBooleanExtra("SEND_AKE_RATING", false))
        // An OK result starts ATop and finishes the editor.
        shadowOf(edit).receiveResult(second, Activity.RESULT_OK, null)
        assertStarted(edit, ATop::class.java)
        assertTrue(edit.isFinishing)
    }
}
