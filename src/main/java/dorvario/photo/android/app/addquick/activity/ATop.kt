/*
 * The launcher screen: it picks an image through ACTION_GET_CONTENT and opens the editor on it.
 * The pick is not passed in the intent. The URI, the save mode and the screen width are written to
 * the default preferences first, and AEdit is started afterwards to read them.
 */
package dorvario.photo.android.app.addquick.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import dorvario.photo.android.app.addquick.R
import util.PreferenceUtils

/**
 * The top screen and the launcher: its button picks an image and opens the editor on it.
 */
class ATop : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.a_top)
        findViewById<View>(R.id.pick_button).setOnClickListener {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = "image/*"
            // REQUEST_PICK lets onActivityResult match the result to this request.
            startActivityForResult(intent, REQUEST_PICK)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        val uri = intent?.data
        // A cancelled pick stays on this screen.
        if (requestCode != REQUEST_PICK || resultCode != RESULT_OK || uri == null) return
        // The editor recycles its bitmap once saved unless the save mode is "photo".
        PreferenceUtils.getPreferences(this).edit()
            .putString(getString(R.string.pref_image_uri_key), uri.toString())
            .putString(getString(R.string.pref_save_mode_key), "photo")
            .putInt(getString(R.string.pref_screen_width_key), resources.displayMetrics.widthPixels)
            .apply()
        // Started after apply(), which updates the in-memory preferences at once, so the editor
        // already sees the new values.
        startActivity(Intent(this, AEdit::class.java))
    }

    companion object {
        private const val REQUEST_PICK = 101
    }
}
