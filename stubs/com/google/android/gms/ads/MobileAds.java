/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves: no ad server is reached
 * and no ad is fetched or drawn. Banners are empty views; interstitials load at once and are
 * dismissed as soon as they are shown.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context) {
    }
}
