/*
 * Single access point to the default shared preferences, so every screen reads and writes the same
 * store.
 */
package util

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager

object PreferenceUtils {
    /** The default shared preferences, the ones the editor reads. */
    @JvmStatic
    fun getPreferences(context: Context): SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(context)
}
