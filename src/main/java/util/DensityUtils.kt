/*
 * Converts dp to pixels with the system density, so it needs no Context.
 */
package util

import android.content.res.Resources

object DensityUtils {
    /** dp to pixels with the display density. */
    @JvmStatic
    fun toPx(dp: Int): Float = dp * Resources.getSystem().displayMetrics.density
}
