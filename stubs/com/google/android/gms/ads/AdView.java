/*
 * Stand-in for the Mobile Ads SDK's banner view. The ad service is not rebuilt here:
 * a loaded banner shows as one plain solid bar.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        setBackgroundColor(Color.rgb(0x33, 0x66, 0x99));
    }
}
