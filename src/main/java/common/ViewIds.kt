/*
 * Gives the view ids of the editor layout as constants: tabs with their panels and labels, move
 * controls, adjustment seek bars with their resets, and the compare and back buttons.
 */
package common

import dorvario.photo.android.app.addquick.R

/** The R.id ids that the editor names. */
object ViewIds {
    const val activity_aedit = R.id.activity_aedit
    const val back_button = R.id.back_button
    const val compare_button = R.id.compare_button
    const val flip_button_1 = R.id.flip_button_1
    const val flip_button_2 = R.id.flip_button_2
    const val flip_label_1 = R.id.flip_label_1
    const val flip_label_2 = R.id.flip_label_2
    const val graffiti_layout = R.id.graffiti_layout
    const val label_adjust = R.id.label_adjust
    const val label_move = R.id.label_move
    const val label_save = R.id.label_save
    /**
     * Each panel belongs to a tab. CompareTest expects panel_adjust to be GONE while the image or
     * the compare button is held down.
     */
    const val panel_adjust = R.id.panel_adjust
    const val panel_move = R.id.panel_move
    const val reset_alpha_button = R.id.reset_alpha_button
    const val reset_brightness_button = R.id.reset_brightness_button
    const val reset_button = R.id.reset_button
    const val reset_contrast_button = R.id.reset_contrast_button
    const val reset_hue_button = R.id.reset_hue_button
    const val reset_label = R.id.reset_label
    const val reset_saturation_button = R.id.reset_saturation_button
    const val rotate_button = R.id.rotate_button
    const val rotate_label = R.id.rotate_label
    /**
     * AdjustTest expects the resets to put these bars back at 50 for brightness, contrast and
     * saturation, 180 for hue and 0 for alpha.
     */
    const val seekbar_alpha = R.id.seekbar_alpha
    const val seekbar_brightness = R.id.seekbar_brightness
    const val seekbar_contrast = R.id.seekbar_contrast
    const val seekbar_hue = R.id.seekbar_hue
    const val seekbar_saturation = R.id.seekbar_saturation
    const val tab_adjust = R.id.tab_adjust
    const val tab_move = R.id.tab_move
    const val tab_save = R.id.tab_save
    /**
     * MoveTest presses the zoom, flip and reset labels as well and expects the same effect as
     * pressing their buttons.
     */
    const val zoom_in_button = R.id.zoom_in_button
    const val zoom_in_label = R.id.zoom_in_label
    const val zoom_out_button = R.id.zoom_out_button
    const val zoom_out_label = R.id.zoom_out_label
}
