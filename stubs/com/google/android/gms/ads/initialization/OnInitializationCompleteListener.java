/*
 * Stand-in for the Mobile Ads initialisation callback, which no registry serves.
 */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
