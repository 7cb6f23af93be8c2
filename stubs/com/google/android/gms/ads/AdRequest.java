// Stand-in for Google Mobile Ads' AdRequest (play-services-ads, not served here).
package com.google.android.gms.ads;

public class AdRequest {
    /** Error code of a request without an ad unit id. */
    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }

    /** The stand-in's own helper: the failure of a load for this ad unit id, or null when a test ad fills it. */
    public static LoadAdError check(String adUnitId) {
        if (adUnitId != null && !adUnitId.isEmpty()) return null;
        return new LoadAdError(ERROR_CODE_INVALID_REQUEST, "Missing ad unit id", AdError.UNDEFINED_DOMAIN);
    }
}
