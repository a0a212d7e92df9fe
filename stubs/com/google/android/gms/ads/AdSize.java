// Stand-in for the Google Mobile Ads SDK (not served here): called members only; every request reports no fill.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** A banner as wide as asked, an eighth of that high, kept within 50 to 90 dp. */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int widthDp) {
        // The context is ignored here, whereas the real SDK uses it to size the banner for the
        // device's screen.
        return new AdSize(widthDp, Math.min(90, Math.max(50, widthDp / 8)));
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
