/*
 * Stand-in for the Mobile Ads banner view, which no registry serves. Ads are not rebuilt: this is
 * an empty container that can stand in layouts, takes no room and takes ad requests without
 * showing anything.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }
}
