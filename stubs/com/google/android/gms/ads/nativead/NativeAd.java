// Stand-in for Google Mobile Ads' NativeAd (not served by the registry).
package com.google.android.gms.ads.nativead;

public class NativeAd {
    public void destroy() {}
}
