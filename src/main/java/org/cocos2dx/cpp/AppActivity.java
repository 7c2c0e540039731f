/*
 * Extends the engine's activity with startup and lifecycle wiring. onCreate sets up Firebase
 * analytics and AdMob, passing this activity as the rewarded-video listener, and stores the class
 * name and app icon where BBLocalNotificationReceiver reads them. Each lifecycle callback is
 * forwarded to BBAdMobHelper after the engine's own handling, and each rewarded-video event is
 * relayed to BBAdMobHelper.
 */
package org.cocos2dx.cpp;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.velnozo.bbadmob.BBAdMobHelper;
import com.velnozo.bbadmob.BBFirebaseHelper;
import com.velnozo.notifications.BBLocalNotificationReceiver;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity between the engine and PuppyDoctor: starts analytics and ads, tells the
 * notification receiver which activity to open, and hands rewarded-video events to the game.
 */
public class AppActivity extends Cocos2dxActivity implements RewardedVideoAdListener {
    private static final String TAG = "AppActivity";
    private static final String ADMOB_APP_ID = "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BBFirebaseHelper.init(this);
        BBAdMobHelper.init(ADMOB_APP_ID, this, this, this);

        // getClass() gives the runtime class, so a subclass records its own name. commit writes
        // synchronously, so the values are stored before onCreate returns.
        getSharedPreferences(BBLocalNotificationReceiver.KSHARED_PREFERENCE, MODE_PRIVATE).edit()
                .putString(BBLocalNotificationReceiver.KCLASS_NAME, getClass().getName())
                .putInt(BBLocalNotificationReceiver.kSMALL_ICON, getApplicationInfo().icon)
                .commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        BBAdMobHelper.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        BBAdMobHelper.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BBAdMobHelper.onDestroy();
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        BBAdMobHelper.isRewardedVideoAdReady(true);
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        Log.d(TAG, "Rewarded video failed to load: " + errorCode);
        BBAdMobHelper.isRewardedVideoAdReady(false);
    }

    @Override
    public void onRewardedVideoAdOpened() {
        BBAdMobHelper.isRewardedVideoAdShowing(true);
    }

    @Override
    public void onRewardedVideoStarted() {
        Log.d(TAG, "Rewarded video started");
    }

    @Override
    public void onRewarded(RewardItem reward) {
        // The reward amount reported by the ad goes to the game, for example REWARD_AMOUNT in
        // AdsTest.
        BBAdMobHelper.onRewardPlayerForWatching(reward.getAmount());
    }

    @Override
    public void onRewardedVideoAdClosed() {
        BBAdMobHelper.isRewardedVideoAdShowing(false);
        BBAdMobHelper.onRewardedVideoAdClosed();
        // Loading again at once lets the next video be ready; AdsTest expects
        // isRewardedVideoAdReady(true) after the close calls.
        BBAdMobHelper.loadRewardedVideoAd();
    }
}
