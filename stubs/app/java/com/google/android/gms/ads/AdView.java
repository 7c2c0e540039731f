// Stand-in for the Google Mobile Ads SDK's AdView: a blank View; loadAd answers in a post to the
// main looper, loaded, or failed (code 1, invalid request) when no ad unit id is set.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

public class AdView extends View {
    private static final String TAG = "Ads";
    private AdSize mAdSize;
    private String mAdUnitId;
    private AdListener mAdListener = new AdListener() {};
    private boolean mLoading;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        mAdSize = adSize;
    }

    public AdSize getAdSize() {
        return mAdSize;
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
                if (mAdUnitId == null || mAdUnitId.isEmpty()) {
                    mAdListener.onAdFailedToLoad(1);
                } else {
                    mAdListener.onAdLoaded();
                }
            }
        });
    }

    public boolean isLoading() {
        return mLoading;
    }

    // No mediation network serves the blank ad.
    public String getMediationAdapterClassName() {
        return null;
    }

    public void resume() {
        Log.d(TAG, "AdView resume");
    }

    public void pause() {
        Log.d(TAG, "AdView pause");
    }

    public void destroy() {
        Log.d(TAG, "AdView destroy");
    }
}
