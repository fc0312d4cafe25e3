/* Stand-in for Google Mobile Ads' AdSize (see MobileAds): no banner is drawn, so it keeps no size. */
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize();
    }
}
