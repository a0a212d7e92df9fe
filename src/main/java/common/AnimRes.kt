/*
 * Gives the editor's animation resource ids as constants, so callers can name them without
 * importing R.
 */
package common

import dorvario.photo.android.app.addquick.R

/** The R.anim ids that the editor names. */
object AnimRes {
    const val activity_enter = R.anim.activity_enter
    const val activity_exit = R.anim.activity_exit
    const val panel_hide = R.anim.panel_hide
    const val panel_show = R.anim.panel_show
}
