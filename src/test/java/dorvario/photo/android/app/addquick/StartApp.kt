/*
 * Builds ATop through its whole lifecycle, walks its view tree depth first to print what is
 * visible, then draws the decor view with TestSupport.render and compresses it to PNG. The target
 * folder must already exist, because File.outputStream does not create missing parent folders.
 */
package dorvario.photo.android.app.addquick

import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import dorvario.photo.android.app.addquick.activity.ATop
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The start command (see README): launches the launcher activity under Robolectric, prints the
 * texts that its screen shows and writes a PNG of the screen to target/top-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val top = Robolectric.buildActivity(ATop::class.java).setup().get()
        val root = top.window.decorView
        printTexts(root)
        val file = File("target/top-screen.png")
        // PNG is lossless, so the quality value of 100 has no effect here.
        file.outputStream().use { TestSupport.render(root).compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to ${file.absolutePath}")
    }

    private fun printTexts(view: View) {
        // isShown is false if this view or any ancestor is not visible, so texts in hidden panels
        // are skipped; group children are visited in order.
        if (view is TextView && view.isShown) println("Screen text: ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
