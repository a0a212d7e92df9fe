/*
 * Small static helpers for the editor: toasts, MIME checks, pixel-to-dp conversion, banner sizing,
 * ad timing and the fit preference. The ad helpers work together. Banner height comes from the
 * screen width in dp. Ads are allowed only after a fixed grace period, measured from the package's
 * first install time.
 */
package common

import android.content.Context
import android.widget.Toast
import com.google.android.gms.ads.AdSize
import dorvario.photo.android.app.addquick.R
import util.PreferenceUtils

object AppUtils {
    /** Ads wait this long after the app's first install. */
    private const val AD_GRACE_PERIOD_MS = 24L * 60 * 60 * 1000

    @JvmStatic
    fun showToast(context: Context, text: String) {
        // Shows a short toast, so it needs a thread with a Looper, normally the main thread.
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }

    @JvmStatic
    fun isGif(mimeType: String): Boolean = mimeType == "image/gif"

    @JvmStatic
    fun isWebp(mimeType: String): Boolean = mimeType == "image/webp"

    @JvmStatic
    fun releaseMemory(context: Context) {
        Runtime.getRuntime().gc()
    }

    @JvmStatic
    fun toDp(context: Context, px: Int): Int = (px / context.resources.displayMetrics.density).toInt()

    /** Height in dp of the anchored adaptive banner for the full screen width. */
    @JvmStatic
    fun getBannerHeightDp(context: Context): Int {
        val widthDp = toDp(context, context.resources.displayMetrics.widthPixels)
        // An anchored adaptive banner takes its height from the width, so the reserved height
        // changes with orientation and screen size.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, widthDp).height
    }

    /** Ads are shown only once the grace period since the app's first install has passed. */
    @JvmStatic
    fun isAdAllowed(context: Context, now: Long): Boolean {
        val installed = context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime
        // Example: installed at T, now at T + 23 h gives false, and exactly T + 24 h gives true.
        return now - installed >= AD_GRACE_PERIOD_MS
    }

    /** Whether the image is fitted into the view area (the default). */
    @JvmStatic
    fun isFitMode(context: Context): Boolean =
        PreferenceUtils.getPreferences(context).getBoolean(context.getString(R.string.pref_fit_mode_key), true)
}
