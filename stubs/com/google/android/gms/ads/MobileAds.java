/*
 * Stand-in for the mobile ads SDK, which no package registry serves. It keeps the app's calls
 * compiling and running: initialising does nothing and no ad is ever requested or shown.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationId) {
    }
}
