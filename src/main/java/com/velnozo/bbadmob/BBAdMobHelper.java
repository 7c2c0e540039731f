/*
 * Wraps the Google Mobile Ads SDK for a Cocos2d-x game. init stores the activity, context and
 * reward listener and starts the ad SDKs. The setup*OnMainThread methods then record an ad unit ID
 * and build the interstitial, rewarded video or banner object on the UI thread. All state is
 * static and shared, so init and the matching setup call must run before the load, show or check
 * methods, which use the ad objects without null checks. Ad state goes to native game code through
 * JNI methods, and notable events and caught exceptions are logged through BBFirebaseHelper.
 */
package com.velnozo.bbadmob;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.applovin.sdk.AppLovinSdk;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.jirbo.adcolony.AdColonyAdapter;
import com.jirbo.adcolony.AdColonyBundleBuilder;

import org.cocos2dx.lib.Cocos2dxActivity;

public class BBAdMobHelper {
    private static final String ADMOB_APP_ID = "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX";
    private static final String ADMOB_BANNER_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    private static final String ADMOB_INTERSTITIAL_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    private static final String ADMOB_REWARD_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    private static final String TAG = "BBAdMobHelper";
    /**
     * Guards loadRewardedVideoAd, which is public and may be called from any thread, so the
     * isLoaded check and the loadAd call from two callers can't interleave.
     */
    private static final Object mLock = new Object();
    /**
     * Supplied by init and attached to the rewarded ad in setupAdMobRewardedVideoAd, so reward,
     * close and load events for rewarded video reach the caller's listener rather than this class.
     */
    private static RewardedVideoAdListener mRewardedVideoAdListener = null;
    private static AppLovinSdk mAppLovinSdk = null;
    private static Activity mMainActivity = null;
    private static Context sContext = null;

    public static RewardedVideoAd mRewardedVideoAd = null;
    public static InterstitialAd mInterstitialAd = null;
    public static AdView mAdMobBanner = null;
    /**
     * Ad unit IDs set by init and by the three setup*OnMainThread methods before their UI-thread
     * setup code reads them.
     */
    private static String mAdMob_AppID = "";
    private static String mAdMob_InterstitialID ="";
    private static String mAdMob_BannerID ="";
    private static String mAdMob_RewardedVideoID="";

    /**
     * Stores the activity, context and listener that every other method depends on, then starts
     * Mobile Ads with the app ID and initialises AppLovin. Any exception is logged and swallowed,
     * so later calls can run with the SDKs not started.
     */
    public static void init(String admobID, Activity activity,Context context,RewardedVideoAdListener rewardListener)
    {
        try {
            Log.d(TAG,"Setting Up AdMob with ID::"+admobID);
            mAdMob_AppID = admobID;
            mMainActivity = activity;
            sContext = context;
            mRewardedVideoAdListener = rewardListener;
            MobileAds.initialize(sContext,mAdMob_AppID);

            //  Initialise the AppLovin SDK
            AppLovinSdk.initializeSdk(mMainActivity);
            mAppLovinSdk = AppLovinSdk.getInstance(mMainActivity);
        }
        catch(Exception e)
        {
            // This event is only recorded if BBFirebaseHelper.init ran earlier; otherwise
            // logFirebaseEvent does nothing.
            BBFirebaseHelper.logFirebaseEvent("EXCEPTION_SetupAdMob");
            Log.e("AdMob","BBAdMob::Init");
            e.printStackTrace();
        }
    }

    /**
     * Runs on the UI thread via setupInterstitialOnMainThread. It creates a new InterstitialAd on
     * each call, so a repeated setup replaces the previous object and its listener.
     */
    private static void setupAdMobInterstitial() {

        Log.d(TAG,"Setting Up AdMob::Interstitial with ID::"+mAdMob_InterstitialID);
        try
        {
            // Create the InterstitialAd and set the adUnitId.
            mInterstitialAd = new InterstitialAd(mMainActivity);
            mInterstitialAd.setAdUnitId(mAdMob_InterstitialID);

            loadNewInterstitial();

            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    Log.d("AdMob", "**Interstitial Ad onAdLoaded ** ");
                    // Tells the native side that an interstitial can now be shown.
                    isInterstitialAdReady(true);
                    String adapterName = mInterstitialAd.getMediationAdapterClassName();
                    Log.w("AdMob","INTERSTITIAL::ADAPTER NAME:: " + adapterName);

                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Log.d("AdMob", "**Interstitial Ad onAdFailedToLoad ** ");
                    isInterstitialAdReady(false);
                }

                @Override
                public void onAdOpened() {
                    Log.d("AdMob", "**Interstitial Ad onAdOpened ** ");
                    isInterstitialAdShowing(true);
                    BBFirebaseHelper.logFirebaseEvent("BBAdMob_Interstitial_Shown");
                }

                @Override
                public void onAdLeftApplication() {
                    Log.d("AdMob", "**Interstitial Ad onAdLeftApplication ** ");
                    BBFirebaseHelper.logFirebaseEvent("BBAdMob_Interstitial_UserLeftApplication");
                }

                @Override
                public void onAdClosed() {
                    Log.d("AdMob", "**Interstitial Ad onAdClosed ** ");
                    BBFirebaseHelper.logFirebaseEvent("BBAdMob_Interstitial_Closed");
                    // The closed ad is spent, so both native flags are cleared and the next
                    // interstitial is requested at once, so one can be ready for the next show
                    // call.
                    isInterstitialAdShowing(false);
                    isInterstitialAdReady(false);
                    loadNewInterstitial();

                }
            });
        }catch (Exception e)
        {
            isInterstitialAdReady(false);
            BBFirebaseHelper.logFirebaseEvent("EXCEPTION_InterstitialSetup");
            Log.e("AdMob","BBAdMob::setupAdMobInterstitial");
            e.printStackTrace();
        }
    }

    /**
     * The ID is stored before posting, so setupAdMobInterstitial reads the new value when it runs
     * later on the UI thread; the method itself can be called from any thread.
     */
    public static void setupInterstitialOnMainThread(final String interstitalID)
    {
        Log.d(TAG, "setupInterstitialOnMainThread with ID::"+interstitalID);
        mAdMob_InterstitialID = interstitalID;
        mMainActivity.runOnUiThread
                (new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setupAdMobInterstitial();
                    }
                });
    }

    /**
     * Starts a new load when no interstitial is loaded. It needs mInterstitialAd to exist from
     * setupInterstitialOnMainThread, and unlike showInterstitialAd it does not check isLoading
     * first.
     */
    static void checkIfInterstitialIsLoaded()
    {
        mMainActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                if (mInterstitialAd.isLoaded())
                {
                    Log.d(TAG, "Interstiital Is Ready To Show");
                }
                else
                {
                    loadNewInterstitial();
                    Log.d(TAG, "Interstiital Is Not Ready To Show");
                }
            }
        });
    }


    /**
     * Shows a loaded interstitial. Otherwise it starts a load only when none is in flight, so
     * repeated show attempts during a load don't issue duplicate requests. The showing state
     * reaches native code from the listener's onAdOpened and onAdClosed, not from here.
     */
    static void showInterstitialAd()
    {
        mMainActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (mInterstitialAd.isLoaded()) {

                        Log.d(TAG, "Trying To show interstitial");
                        mInterstitialAd.show();


                    } else {
                        if (!mInterstitialAd.isLoading()) {
                            loadNewInterstitial();
                            BBFirebaseHelper.logFirebaseEvent("BBAdMob_Interstitial_NotReady");
                            Log.d(TAG, "mInterstitialAd not ready");

                        }

                    }
                }catch(Exception e)
                {
                    isInterstitialAdReady(false);
                    BBFirebaseHelper.logFirebaseEvent("EXCEPTION_ShowInterstitial");
                    Log.e("AdMob","BBAdMob::showInterstitialAd");
                    e.printStackTrace();
                }
                finally
                {}
            }
        });
    }

    /**
     * Builds a child-directed request with AdColony network extras. Every caller shown runs on the
     * UI thread: the setup runnable, the close listener, and the check and show runnables.
     */
    private static void loadNewInterstitial()
    {
        try
        {
            AdRequest adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdColonyAdapter.class, AdColonyBundleBuilder.build())
                    .tagForChildDirectedTreatment(true)
                    .build();

            mInterstitialAd.loadAd(adRequest);
        }catch(Exception e)
        {
            isInterstitialAdReady(false);
            BBFirebaseHelper.logFirebaseEvent("EXCEPTION_loadNewInterstitial");
            Log.e("AdMob","BBAdMob::loadNewInterstitial");
            e.printStackTrace();
        }
    }

    /**
     * Takes the SDK's rewarded video instance for the activity and attaches the init listener
     * before loading, so callbacks from the first load reach it. Unlike the other setup methods,
     * it is public and does not switch to the UI thread itself.
     */
    public static void setupAdMobRewardedVideoAd()
    {
        Log.d(TAG,"Setting Up AdMob::RewardedVideoAd with ID::"+mAdMob_RewardedVideoID);
        try
        {
            mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(mMainActivity);
            //Set Up Listener
            mRewardedVideoAd.setRewardedVideoAdListener(mRewardedVideoAdListener);
            loadRewardedVideoAd();
        }
        catch (Exception e)
        {
            isRewardedVideoAdReady(false);
            BBFirebaseHelper.logFirebaseEvent("EXCEPTION_setupAdMobRewardedVideoAd");
            Log.e("AdMob","BBAdMob::setupAdMobRewardedVideoAd");
            e.printStackTrace();
        }
    }

    /**
     * Shows the video if it is loaded, otherwise requests one. The reward itself is delivered
     * through the listener passed to init, not here.
     */
    static void showRewardedVideoAd()
    {
        mMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mRewardedVideoAd.isLoaded())
                {
                    Log.d(TAG, "Trying To show video ad");
                    BBFirebaseHelper.logFirebaseEvent("BBAdMob_RewardedAd_Shown");
                    mRewardedVideoAd.show();
                    setIsBannerReady(false);
                }
                else
                {
                    loadRewardedVideoAd();
                    BBFirebaseHelper.logFirebaseEvent("BBAdMob_RewardedAd_NotReady");
                    Log.d(TAG, "video ad not ready");
                }
            }
        });
    }

    /**
     * Requests a rewarded video only when none is loaded, so a call while an ad is waiting does
     * nothing. The same extras bundle goes to both the AdColony and AdMob adapters. The unit ID
     * comes from mAdMob_RewardedVideoID, so setupRewardedVideoOnMainThread must have stored it.
     */
    public static void loadRewardedVideoAd()
    {
        synchronized(mLock) {
            try {
                if (!mRewardedVideoAd.isLoaded()) {
                    Bundle extras = new Bundle();
                    extras.putBoolean("_noRefresh", true);
                    AdRequest adRequest = new AdRequest.Builder()
                            .addNetworkExtrasBundle(AdColonyAdapter.class, extras)
                            .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                            .tagForChildDirectedTreatment(true)
                            .build();
                    Log.d(TAG,"LOADING VIDEO with ID::"+mAdMob_RewardedVideoID);
                    mRewardedVideoAd.loadAd(mAdMob_RewardedVideoID, adRequest);
                }
            } catch (Exception e) {
                isRewardedVideoAdReady(false);
                BBFirebaseHelper.logFirebaseEvent("EXCEPTION_loadRewardedVideoAd");
                Log.e("AdMob", "BBAdMob::loadRewardedVideoAd");
                e.printStackTrace();
            } finally {
            }
        }
    }

    /**
     * The ID is stored before posting, so setupAdMobRewardedVideoAd, which reads
     * mAdMob_RewardedVideoID through loadRewardedVideoAd, sees the new value.
     */
    public static void setupRewardedVideoOnMainThread(final String rewardedVideoID)
    {
        Log.d(TAG, "setupRewardedVideoOnMainThread with ID::"+rewardedVideoID);
        mAdMob_RewardedVideoID = rewardedVideoID;
        mMainActivity.runOnUiThread
                (new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setupAdMobRewardedVideoAd();
                    }
                });
    }

    /**
     * Creates a standard BANNER-size AdView, asks Cocos2dxActivity to place it, and leaves it
     * hidden. It requests no ad, so loadBannerAdOnMainThread or loadNewBannerAd must run before
     * showAdmobBanner has anything to show.
     */
    private static void setupAdMobBannerAd()
    {
        Log.d(TAG,"Setting Up AdMob::Banner with ID::"+mAdMob_BannerID);

        try
        {
            mAdMobBanner = new AdView(mMainActivity);
            mAdMobBanner.setAdSize(AdSize.BANNER);
            mAdMobBanner.setAdUnitId(mAdMob_BannerID);

            // Activity.runOnUiThread runs the action at once when it is already on the UI thread,
            // as it is when reached through setupBannerOnMainThread. The layout step therefore
            // happens before the listener and visibility below are set.
            mMainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxActivity.setupBannerLayout();
                }
            });

            mAdMobBanner.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    Log.d("AdMob", "**Banner Ad onAdLoaded ** ");
                    setIsBannerReady(true);
                    Log.w("AdMob", "BANNER::SIZE::"+mAdMobBanner.getAdSize().getWidthInPixels(sContext)+ "H::" + mAdMobBanner.getAdSize().getHeightInPixels(sContext));
                    // Sends native code the banner size converted from dp to pixels for the screen
                    // density. AdSize.BANNER is 320x50 dp, so at density 2.0 this sends 640x100.
                    setAdMobBannerSize(mAdMobBanner.getAdSize().getWidthInPixels(sContext),mAdMobBanner.getAdSize().getHeightInPixels(sContext));
                    String adapterName = mAdMobBanner.getMediationAdapterClassName();
                    Log.w("AdMob","BANNER::ADAPTER NAME:: " + adapterName);
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Log.d("AdMob", "**Banner Ad onAdFailedToLoad ** ");
                    isBannerAdShowing(false);
                    setIsBannerReady(false);
                }

                @Override
                public void onAdOpened() {
                    Log.d("AdMob", "**Banner Ad onAdOpened ** ");
                    isBannerAdShowing(true);

                }

                @Override
                public void onAdLeftApplication() {
                    Log.d("AdMob", "**Banner Ad onAdLeftApplication ** ");
                    // Leaving the app through a banner click clears the native ready flag, so the
                    // next loadBannerAdOnMainThread fetches a fresh banner.
                    setIsBannerReady(false);
                }

                @Override
                public void onAdClosed() {
                    Log.d("AdMob", "**Banner Ad onAdClosed ** ");
                    isBannerAdShowing(false);
                    setIsBannerReady(false);
                }
            });

            // Stays hidden until showAdmobBanner finds the native ready flag set.
            mAdMobBanner.setVisibility(View.GONE);


        }
        catch (Exception e)
        {
            setIsBannerReady(false);
            BBFirebaseHelper.logFirebaseEvent("EXCEPTION_setupAdMobBannerAd");
            Log.e("AdMob","BBAdMob::setupAdMobBannerAd");
            e.printStackTrace();
        }
    }

    /**
     * Keeps the current banner only when native code reports it ready and no load is in flight; in
     * every other case it requests another one.
     */
    static void loadBannerAdOnMainThread()
    {
        mMainActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                if (getIsBannerReady() && !mAdMobBanner.isLoading())
                {
                    Log.d(TAG, "Banner Is Ready To Show");
                }
                else
                {
                    loadNewBannerAd();
                    Log.d(TAG, "Banner Is Not Ready To Show");
                }
            }
        });
    }

    /**
     * Requests a child-directed banner with no network extras. Success is reported only through
     * the listener's onAdLoaded, which sets the native ready flag that showAdmobBanner checks.
     */
    public static void loadNewBannerAd()
    {
        try
        {
            AdRequest adRequest = new AdRequest.Builder()
                    .tagForChildDirectedTreatment(true)
                    .build();

            mAdMobBanner.loadAd(adRequest);
        }catch(Exception e)
        {
            setIsBannerReady(false);
            BBFirebaseHelper.logFirebaseEvent("EXCEPTION_loadNewBannerAd");
            Log.e("AdMob","BBAdMob::loadNewBannerAd");
            e.printStackTrace();
        }

    }

    /**
     * Does nothing when the native ready flag is false. Otherwise it reveals the banner, marks it
     * showing and reports its pixel size again, the same way onAdLoaded does.
     */
    public static void showAdmobBanner() {
        mMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getIsBannerReady()) {
                    mAdMobBanner.setVisibility(View.VISIBLE);
                    isBannerAdShowing(true);
                    BBFirebaseHelper.logFirebaseEvent("BBAdMob_Banner_Show");
                    setAdMobBannerSize(mAdMobBanner.getAdSize().getWidthInPixels(sContext), mAdMobBanner.getAdSize().getHeightInPixels(sContext));

                }
            }
        });
    }

    /**
     * Hides the banner whatever its state and clears the showing flag. The loaded ad and the ready
     * flag are kept, so showAdmobBanner can reveal it again without a new load.
     */
    public static void hideAdmobBanner() {
        mMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                    mAdMobBanner.setVisibility(View.GONE);
                    isBannerAdShowing(false);
            }
        });
    }

    /**
     * Moving the banner is handed to Cocos2dxActivity's static layout helpers, run on the UI
     * thread.
     */
    public static void showBannerTop() {
        mMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                 Cocos2dxActivity.moveBannerTop();
            }
        });
    }

    public static void showBannerBottom() {
        mMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxActivity.moveBannerBottom();
            }
        });
    }

    public static void setupBannerOnMainThread(final String bannerID)
    {
        Log.d(TAG, "setupBannerOnMainThread with ID::"+bannerID);
        mAdMob_BannerID = bannerID;
        mMainActivity.runOnUiThread
                (new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setupAdMobBannerAd();
                    }
                });
    }

    /**
     * These are implemented in native game code through JNI. The is* and set* methods push ad
     * state to it, and getIsBannerReady reads the banner flag back; there is no Java-side copy of
     * these flags.
     */
    public static native void onRewardPlayerForWatching(int nGems);
    private static native void isInterstitialAdReady(boolean ready);
    private static native void isInterstitialAdShowing(boolean active);
    public static native void onRewardedVideoAdClosed();
    public static native void isRewardedVideoAdReady(boolean ready);
    public static native void isRewardedVideoAdShowing(boolean active);
    private static native boolean getIsBannerReady();
    private static native void setIsBannerReady(boolean active);
    private static native void isBannerAdShowing(boolean active);
    private static native void setAdMobBannerSize(int width, int height);
    /**
     * Forwards the activity lifecycle to the rewarded ad and the banner. The null checks let these
     * calls run before, or without, the matching setup.
     */
    public static void onResume()
    {
        if (mRewardedVideoAd != null)
        {
            mRewardedVideoAd.resume(mMainActivity);
        }

        if (mAdMobBanner != null)
        {
            mAdMobBanner.resume();
        }
    }

    public static void onPause()
    {
        if (mRewardedVideoAd != null)
        {
            mRewardedVideoAd.pause(mMainActivity);
        }

        if (mAdMobBanner != null)
        {
            mAdMobBanner.pause();
        }
    }

    /**
     * Releases the rewarded ad and the banner; the static fields keep their references afterwards.
     */
    public static void onDestroy()
    {
        if (mRewardedVideoAd != null)
        {
            mRewardedVideoAd.destroy(mMainActivity);
        }

        if (mAdMobBanner != null)
        {
            mAdMobBanner.destroy();
        }
    }
    public static boolean isAdmobInterstitialPlaying() {
        return false;
    }

}
