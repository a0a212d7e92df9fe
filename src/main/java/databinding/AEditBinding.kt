/*
 * Hand-written view binding for the editor layout. inflate builds the root FrameLayout, and each
 * property looks up its child once, at construction.
 */
package databinding

import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import dorvario.photo.android.app.addquick.R

/** View binding of layout/a_edit.xml, written by hand. */
class AEditBinding private constructor(val root: FrameLayout) {
    val editAdsSpace: RelativeLayout = root.findViewById(R.id.edit_ads_space)
    val adViewContainer: RelativeLayout = root.findViewById(R.id.ad_view_container)
    val loadingLayout: LinearLayout = root.findViewById(R.id.loading_layout)
    val loadingText: TextView = root.findViewById(R.id.loading_text)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): AEditBinding =
            AEditBinding(inflater.inflate(R.layout.a_edit, null, false) as FrameLayout)
    }
}
