// Stand-in for the Google Mobile Ads SDK's InterstitialAd: a blank full-screen ad; loadAd answers in
// a post (failed, code 1, when no ad unit id is set); show opens it and the viewer closes it in a
// post.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private String mAdUnitId;
    private AdListener mAdListener = new AdListener() {};
    private boolean mLoading;
    private boolean mLoaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    public void loadAd(AdRequest request) {
        mLoading = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mLoading = false;
                mLoaded = mAdUnitId != null && !mAdUnitId.isEmpty();
                if (mLoaded) {
                    mAdListener.onAdLoaded();
                } else {
                    mAdListener.onAdFailedToLoad(1);
                }
            }
        });
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public boolean isLoading() {
        return mLoading;
    }

    public void show() {
        if (!mLoaded) {
            return;
        }
        mLoaded = false;
        mAdListener.onAdOpened();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mAdListener.onAdClosed();
            }
        });
    }

    // No mediation network serves the blank ad.
    public String getMediationAdapterClassName() {
        return null;
    }
}
