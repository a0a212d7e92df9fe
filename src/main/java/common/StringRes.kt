/*
 * Gives the editor's string resource ids as constants: ad units, dialog texts, file naming, status
 * messages and preference keys. ATop and ASave read and write the default shared preferences under
 * the pref_*_key values. If those values change, the values already stored under the old keys are
 * no longer found.
 */
package common

import dorvario.photo.android.app.addquick.R

/** The R.string ids that the editor names. */
object StringRes {
    const val ad_edit_banner_id = R.string.ad_edit_banner_id
    const val ad_edit_inter_id = R.string.ad_edit_inter_id
    const val back_to_top = R.string.back_to_top
    const val cancel = R.string.cancel
    const val exit_confirm = R.string.exit_confirm
    const val file_prefix = R.string.file_prefix
    const val folder_name = R.string.folder_name
    const val key_height = R.string.key_height
    const val key_width = R.string.key_width
    const val load_error = R.string.load_error
    const val load_timeout = R.string.load_timeout
    const val loading = R.string.loading
    const val no_image = R.string.no_image
    const val ok = R.string.ok
    const val pref_image_uri_key = R.string.pref_image_uri_key
    const val pref_rating_key = R.string.pref_rating_key
    const val pref_save_count_key = R.string.pref_save_count_key
    const val pref_save_mode_key = R.string.pref_save_mode_key
    const val pref_screen_width_key = R.string.pref_screen_width_key
    const val save_failed = R.string.save_failed
    const val saved = R.string.saved
    const val saving = R.string.saving
}
