// Stand-in for Google Mobile Ads' RewardItem (not served by the registry).
package com.google.android.gms.ads.rewarded;

public class RewardItem {
}
