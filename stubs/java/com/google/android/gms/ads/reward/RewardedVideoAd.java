// Stand-in for Google Mobile Ads' com.google.android.gms.ads.reward.RewardedVideoAd (play-services-ads
// cannot run here). MobileAds.getRewardedVideoAdInstance returns one that never fills.
package com.google.android.gms.ads.reward;

import com.google.android.gms.ads.AdRequest;

public interface RewardedVideoAd {
    void setRewardedVideoAdListener(RewardedVideoAdListener listener);

    RewardedVideoAdListener getRewardedVideoAdListener();

    void loadAd(String adUnitId, AdRequest adRequest);

    boolean isLoaded();

    void show();
}
