/*
 * Tests get their input image from makeImage, which draws three colour regions and writes them
 * through the Robolectric content resolver. storeImage then puts that image's URI and the save
 * mode into the default preferences. openEditor chains both, builds AEdit and polls through
 * waitFor until GraffitiView has a width. save presses the Save tab and polls the same way until
 * ASave is started for a result. Polling is needed because the app loads and writes images off the
 * main thread, while idle only runs what is queued on the main looper.
 */
package dorvario.photo.android.app.addquick

import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.RelativeLayout
import android.widget.SeekBar
import androidx.preference.PreferenceManager
import dorvario.photo.android.app.addquick.activity.AEdit
import dorvario.photo.android.app.addquick.activity.ASave
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Images that the tests make, and the steps that the editor's tests share. */
object TestSupport {
    /** The test image: left half A, right half B on top and grey C below. */
    val A = Color.rgb(200, 100, 50)
    val B = Color.rgb(50, 100, 200)
    val C = Color.rgb(128, 128, 128)

    /**
     * Read on every use, since Robolectric gives each test its own application.
     */
    val app get() = RuntimeEnvironment.getApplication()

    /** An image of the three regions (64x48 unless told), stored through MediaStore. */
    fun makeImage(
        mime: String = "image/png",
        format: Bitmap.CompressFormat = Bitmap.CompressFormat.PNG,
        width: Int = 64,
        height: Int = 48
    ): Uri {
        // For the default 64x48 image: A fills x 0 to 31; C covers x 32 to 63 with y 24 to 47; B
        // covers x 32 to 63 with y 0 to 23.
        val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        Canvas(bmp).apply {
            drawColor(A)
            clipRect(width / 2, 0, width, height)
            drawColor(C)
            // A second clipRect narrows the first clip rather than replacing it, so B covers only
            // the upper part of the right half.
            clipRect(width / 2, 0, width, height / 2)
            drawColor(B)
        }
        val values = ContentValues()
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "source")
        values.put(MediaStore.Images.Media.MIME_TYPE, mime)
        val uri = app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
        // The format is passed apart from the stored MIME type, so a caller can write, say, WEBP
        // data under "image/webp".
        app.contentResolver.openOutputStream(uri)!!.use { bmp.compress(format, 100, it) }
        return uri
    }

    fun prefs() = PreferenceManager.getDefaultSharedPreferences(app)

    /** Stores the image as the top screen does. */
    fun storeImage(uri: Uri) {
        // commit writes at once, so the values are there before the activity is built.
        prefs().edit()
            .putString(app.getString(R.string.pref_image_uri_key), uri.toString())
            .putString(app.getString(R.string.pref_save_mode_key), "photo")
            .commit()
    }

    /** Runs the main looper until the condition holds, letting the IO threads work between. */
    fun waitFor(condition: () -> Boolean) {
        // Up to 500 rounds of idling the looper and sleeping 10 ms, about 5 s in all; the
        // condition is tested once more after the last sleep before failing.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        assertTrue("condition not reached", condition())
    }

    fun graffiti(activity: AEdit): GraffitiView? =
        activity.findViewById<RelativeLayout>(R.id.graffiti_layout).let {
            // Null until the editor has added its view to graffiti_layout.
            if (it.childCount > 0) it.getChildAt(0) as GraffitiView else null
        }

    /** Waits until the editor shows the image, laid out. */
    fun awaitImage(activity: AEdit): GraffitiView {
        // Parsed as (width ?: 0) > 0, since the elvis operator binds tighter than >, so a missing
        // view counts as width 0.
        waitFor { graffiti(activity)?.width ?: 0 > 0 }
        return graffiti(activity)!!
    }

    /** Opens the editor on a stored image and waits until GraffitiView shows it. */
    fun openEditor(uri: Uri = makeImage(), intent: Intent? = null): ActivityController<AEdit> {
        // The image reaches the editor through the stored preference, so the intent may be null.
        storeImage(uri)
        val controller = Robolectric.buildActivity(AEdit::class.java, intent).setup()
        awaitImage(controller.get())
        return controller
    }

    /** What the view draws, at its own size. */
    fun render(view: View): Bitmap {
        // Bitmap.createBitmap throws on a zero width or height, so an unlaid-out view is drawn
        // into a 1x1 bitmap.
        val bmp = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        return bmp
    }

    /** The colour at a fraction of the bitmap's width and height. */
    fun pixelAt(bmp: Bitmap, fx: Float, fy: Float): Int =
        bmp.getPixel((bmp.width * fx).toInt(), (bmp.height * fy).toInt())

    fun assertColor(expected: Int, actual: Int, tolerance: Int = 3) {
        // The pixel must be fully opaque, and each colour channel must be within the tolerance of
        // the expected one.
        val ok = Color.alpha(actual) == 255 &&
            Math.abs(Color.red(expected) - Color.red(actual)) <= tolerance &&
            Math.abs(Color.green(expected) - Color.green(actual)) <= tolerance &&
            Math.abs(Color.blue(expected) - Color.blue(actual)) <= tolerance
        assertTrue("expected ${Integer.toHexString(expected)} but was ${Integer.toHexString(actual)}", ok)
    }

    fun click(activity: AEdit, id: Int) {
        activity.findViewById<View>(id).performClick()
        // Runs the work the click posted on the main looper; work on other threads still needs
        // waitFor.
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun seek(activity: AEdit, id: Int, progress: Int) {
        // Set from code, so a listener sees fromUser as false.
        activity.findViewById<SeekBar>(id).progress = progress
    }

    fun touch(view: View, action: Int, x: Float = 10f, y: Float = 10f) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    /** Presses Save and waits for the save screen; returns its intent. */
    fun save(activity: AEdit): Intent {
        click(activity, R.id.tab_save)
        // peek leaves the intent in place while polling; the next line consumes it so that later
        // checks see the activities started after it.
        waitFor { shadowOf(activity).peekNextStartedActivityForResult()?.intent?.component?.className == ASave::class.java.name }
        return shadowOf(activity).nextStartedActivityForResult.intent
    }

    fun readSaved(intent: Intent): ByteArray =
        app.contentResolver.openInputStream(Uri.parse(intent.getStringExtra("SEND_IMAGE_URI")))!!.use { it.readBytes() }

    fun decode(bytes: ByteArray): Bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)

    /** The image picker that the activity started last. */
    fun nextPicker(activity: android.app.Activity): Intent {
        // Consumes the intent, so a later nextStartedActivity sees what came after the picker.
        val pick = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        assertEquals("image/*", pick.type)
        return pick
    }

    fun assertStarted(activity: android.app.Activity, cls: Class<*>) {
        // Consumes the next started activity; if none was started, the class name is null and the
        // check fails.
        assertEquals(cls.name, shadowOf(activity).nextStartedActivity?.component?.className)
    }
}
