/*
 * Shows the saved image from the SEND_IMAGE_URI extra, adds one to the stored save count and may
 * ask for a store rating. The caller reads the result code set here, and only the top button sets
 * RESULT_OK.
 */
package dorvario.photo.android.app.addquick.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.ImageView
import dorvario.photo.android.app.addquick.R
import util.PreferenceUtils

/**
 * The save screen: shows the saved image and counts the save. "Top" returns RESULT_OK, which
 * makes the editor leave for the top screen; Back returns to editing.
 */
class ASave : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.a_save)
        // A missing extra leaves the image view empty instead of failing.
        intent.getStringExtra("SEND_IMAGE_URI")?.let {
            findViewById<ImageView>(R.id.saved_image).setImageURI(Uri.parse(it))
        }
        val prefs = PreferenceUtils.getPreferences(this)
        val countKey = getString(R.string.pref_save_count_key)
        // Each onCreate adds one. The count is read with 0 as the default, so the first save
        // stores 1.
        prefs.edit().putInt(countKey, prefs.getInt(countKey, 0) + 1).apply()
        findViewById<View>(R.id.top_button).setOnClickListener {
            setResult(RESULT_OK)
            finish()
        }
        // The prompt appears only when the caller passes SEND_AKE_RATING as true. Yes stores false
        // under the rating key and opens the store page for this package.
        if (intent.getBooleanExtra("SEND_AKE_RATING", false)) {
            AlertDialog.Builder(ContextThemeWrapper(this, android.R.style.Theme_Material_Dialog))
                .setMessage(getString(R.string.rating_prompt))
                .setPositiveButton(getString(R.string.yes)) { _, _ ->
                    prefs.edit().putBoolean(getString(R.string.pref_rating_key), false).apply()
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
                }
                .setNegativeButton(getString(R.string.no), null)
                .show()
        }
    }
}
