// Stand-in for the Google Mobile Ads SDK's RewardItem: the amount a watched video earns.
package com.google.android.gms.ads.reward;

public class RewardItem {
    private final int mAmount;

    RewardItem(int amount) {
        mAmount = amount;
    }

    public int getAmount() {
        return mAmount;
    }
}
