// Stand-in for AdMob's RewardItem: the reward a video gives.
package com.google.android.gms.ads.reward;

public interface RewardItem {
    String getType();

    int getAmount();
}
