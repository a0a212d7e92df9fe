/*
 * Gives the integer resource that caps ad opens as a constant.
 */
package common

import dorvario.photo.android.app.addquick.R

/** The R.integer ids that the editor names. */
object IntegerRes {
    const val max_ad_opens = R.integer.max_ad_opens
}
