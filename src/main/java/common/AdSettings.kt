/*
 * Reads a build-time boolean resource that tells whether ads are switched on.
 */
package common

import android.content.Context
import dorvario.photo.android.app.addquick.R

object AdSettings {
    /** Whether this build shows ads. */
    @JvmStatic
    fun isAdEnabled(context: Context): Boolean = context.resources.getBoolean(R.bool.ads_enabled)
}
