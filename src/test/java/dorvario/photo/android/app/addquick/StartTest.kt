package dorvario.photo.android.app.addquick

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import dorvario.photo.android.app.addquick.TestSupport.graffiti
import dorvario.photo.android.app.addquick.TestSupport.makeImage
import dorvario.photo.android.app.addquick.TestSupport.render
import dorvario.photo.android.app.addquick.TestSupport.waitFor
import dorvario.photo.android.app.addquick.activity.AEdit
import dorvario.photo.android.app.addquick.activity.ASave
import dorvario.photo.android.app.addquick.activity.ATop
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherPicksImageEditsAndSaves() {
        val top = Robolectric.buildActivity(ATop::class.java).setup().get()
        top.findViewById<android.view.View>(R.id.pick_button).performClick()
        val pick = shadowOf(top).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        assertEquals("image/*", pick.intent.type)
        val source = makeImage()
        shadowOf(top).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(source))
        val editIntent = shadowOf(top).nextStartedActivity
        assertEquals(AEdit::class.java.name, editIntent.component!!.className)

        val edit = Robolectric.buildActivity(AEdit::class.java, editIntent).setup().get()
        waitFor { graffiti(edit) != null }
        val view = graffiti(edit)!!
        waitFor { view.width > 0 }
        val drawn = render(view)
        assertEquals(Color.RED, drawn.getPixel(drawn.width / 4, drawn.height / 2))
        assertEquals(Color.BLUE, drawn.getPixel(drawn.width * 3 / 4, drawn.height / 2))

        edit.findViewById<android.view.View>(R.id.tab_save).performClick()
        waitFor { shadowOf(edit).peekNextStartedActivity() != null }
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
        val saveIntent = shadowOf(edit).nextStartedActivityForResult.intent
        assertEquals(ASave::class.java.name, saveIntent.component!!.className)
        val saved = Uri.parse(saveIntent.getStringExtra("SEND_IMAGE_URI"))
        val bytes = edit.contentResolver.openInputStream(saved)!!.use { it.readBytes() }
        assertEquals(0xFF.toByte(), bytes[0])
        assertEquals(0xD8.toByte(), bytes[1])
        assertNotNull(BitmapFactory.decodeByteArray(bytes, 0, bytes.size))
    }
}
