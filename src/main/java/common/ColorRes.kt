/*
 * Gives the tab colours the editor uses as constants, mirroring their R.color ids.
 */
package common

import dorvario.photo.android.app.addquick.R

/** The R.color ids that the editor names. */
object ColorRes {
    const val tab_background = R.color.tab_background
    const val tab_selected_background = R.color.tab_selected_background
    const val tab_selected_foreground = R.color.tab_selected_foreground
    const val tab_text = R.color.tab_text
}
