/*
 * Stand-in for the Mobile Ads SDK's ad listener: only the close callback the app uses.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
