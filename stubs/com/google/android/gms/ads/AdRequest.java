// Stand-in for the Google Mobile Ads SDK (not served here): called members only; every request reports no fill.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
