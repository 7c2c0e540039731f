// Stand-in for the Google Mobile Ads SDK's RewardedVideoAd: a blank video; loadAd answers in a post
// (failed, code 1, when the ad unit id is empty); show opens and starts it, and the viewer watches
// it to the end in a post: rewarded with REWARD_AMOUNT, then closed.
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class RewardedVideoAd {
    private static final String TAG = "Ads";
    // The stand-in's fixed reward for one watched video.
    public static final int REWARD_AMOUNT = 10;
    private RewardedVideoAdListener mListener;
    private boolean mLoaded;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        mListener = listener;
    }

    public void loadAd(final String adUnitId, com.google.android.gms.ads.AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mLoaded = adUnitId != null && !adUnitId.isEmpty();
                if (mLoaded) {
                    mListener.onRewardedVideoAdLoaded();
                } else {
                    mListener.onRewardedVideoAdFailedToLoad(1);
                }
            }
        });
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public void show() {
        if (!mLoaded) {
            return;
        }
        mLoaded = false;
        mListener.onRewardedVideoAdOpened();
        mListener.onRewardedVideoStarted();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mListener.onRewarded(new RewardItem(REWARD_AMOUNT));
                mListener.onRewardedVideoAdClosed();
            }
        });
    }

    public void resume(Context context) {
        Log.d(TAG, "RewardedVideoAd resume");
    }

    public void pause(Context context) {
        Log.d(TAG, "RewardedVideoAd pause");
    }

    // Drops the loaded video.
    public void destroy(Context context) {
        mLoaded = false;
        Log.d(TAG, "RewardedVideoAd destroy");
    }
}
