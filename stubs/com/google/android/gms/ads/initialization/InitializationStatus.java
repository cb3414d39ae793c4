/*
 * Stand-in for the Mobile Ads initialisation status, which no registry serves. It carries nothing.
 */
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
