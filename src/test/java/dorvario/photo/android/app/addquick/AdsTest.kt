/*
 * Robolectric tests for the editor's banner. After the install grace period, the space under the
 * editor is sized to the adaptive banner height and the banner gets its unit id. Inside the grace
 * period no unit id is set. The second test moves the package's install time to now before opening
 * the editor.
 */
package dorvario.photo.android.app.addquick

import android.view.View
import android.widget.RelativeLayout
import com.google.android.gms.ads.AdView
import common.AppUtils
import dorvario.photo.android.app.addquick.TestSupport.app
import dorvario.photo.android.app.addquick.TestSupport.openEditor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import util.DensityUtils

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    /**
     * The banner is the container's first child. The cast fails if any other view is put there
     * first.
     */
    private fun banner(edit: android.app.Activity) =
        edit.findViewById<RelativeLayout>(R.id.ad_view_container).getChildAt(0) as AdView

    @Test
    fun bannerSpaceIsReservedAndRequestedAfterTheGracePeriod() {
        val edit = openEditor().get()
        val space = edit.findViewById<View>(R.id.edit_ads_space).layoutParams.height
        assertTrue(space > 0)
        // The space must equal the banner's dp height converted back to pixels and truncated.
        assertEquals(DensityUtils.toPx(AppUtils.getBannerHeightDp(app)).toInt(), space)
        assertEquals(app.getString(R.string.ad_edit_banner_id), banner(edit).adUnitId)
    }

    @Test
    fun noBannerRequestWithinTheGracePeriod() {
        val info = app.packageManager.getPackageInfo(app.packageName, 0)
        info.firstInstallTime = System.currentTimeMillis()
        shadowOf(app.packageManager).installPackage(info)
        val edit = openEditor().get()
        // A null unit id means no ad was set up during the grace period.
        assertNull(banner(edit).adUnitId)
    }
}
