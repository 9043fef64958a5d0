// Stand-in for Google Mobile Ads' com.google.android.gms.ads.reward.RewardItem (no reward is ever granted
// here, and the project reads none of its members).
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
