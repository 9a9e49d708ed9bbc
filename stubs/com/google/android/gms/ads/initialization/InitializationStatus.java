// Stand-in for Google Mobile Ads' InitializationStatus (not served by the registry).
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
