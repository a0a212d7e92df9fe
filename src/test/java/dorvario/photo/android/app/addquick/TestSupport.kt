package dorvario.photo.android.app.addquick

import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.RelativeLayout
import androidx.preference.PreferenceManager
import dorvario.photo.android.app.addquick.activity.AEdit
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Images that the tests make, and the steps that the editor's tests share. */
object TestSupport {
    val app get() = RuntimeEnvironment.getApplication()

    /** A 64x48 image, red on the left half and blue on the right, stored through MediaStore. */
    fun makeImage(mime: String = "image/png", format: Bitmap.CompressFormat = Bitmap.CompressFormat.PNG): Uri {
        val bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)
        Canvas(bmp).apply {
            drawColor(Color.RED)
            clipRect(32, 0, 64, 48)
            drawColor(Color.BLUE)
        }
        val values = ContentValues()
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "source")
        values.put(MediaStore.Images.Media.MIME_TYPE, mime)
        val uri = app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
        app.contentResolver.openOutputStream(uri)!!.use { bmp.compress(format, 100, it) }
        return uri
    }

    fun prefs() = PreferenceManager.getDefaultSharedPreferences(app)

    /** Stores the image as the top screen does. */
    fun storeImage(uri: Uri) {
        prefs().edit()
            .putString(app.getString(R.string.pref_image_uri_key), uri.toString())
            .putString(app.getString(R.string.pref_save_mode_key), "photo")
            .commit()
    }

    /** Runs the main looper until the condition holds, letting the IO threads work between. */
    fun waitFor(condition: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        assertTrue("condition not reached", condition())
    }

    fun graffiti(activity: AEdit): GraffitiView? =
        activity.findViewById<RelativeLayout>(R.id.graffiti_layout).let {
            if (it.childCount > 0) it.getChildAt(0) as GraffitiView else null
        }

    /** Opens the editor on a stored image and waits until GraffitiView holds it. */
    fun openEditor(uri: Uri = makeImage()): ActivityController<AEdit> {
        storeImage(uri)
        val controller = Robolectric.buildActivity(AEdit::class.java).setup()
        waitFor { graffiti(controller.get()) != null }
        return controller
    }

    /** What the view draws, at its own size. */
    fun render(view: View): Bitmap {
        val bmp = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        return bmp
    }
}
