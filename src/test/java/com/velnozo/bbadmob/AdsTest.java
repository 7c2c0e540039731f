/*
 * Robolectric tests of BBAdMobHelper inside a PuppyDoctor activity. They check the calls the
 * helper makes into the game, recorded in order by the NativeGame stub, and also the banner's
 * place in the view tree and lifecycle forwarding, seen through the "Ads" log tag. Each test
 * builds and sets up a fresh activity and resets NativeGame. finish tears down any activity a test
 * left alive. Ad loads complete only when the main looper is idled, so each idle() marks where
 * pending ad answers arrive.
 */
package com.velnozo.bbadmob;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.reward.RewardedVideoAd;

import ie.fenravio.puppydoctor.PuppyDoctor;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import stubs.NativeGame;

// The game calls BBAdMobHelper's package-private entry points, so this test sits in its package.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi")
public class AdsTest {
    private ActivityController<PuppyDoctor> mGame;

    @Before
    public void start() {
        mGame = Robolectric.buildActivity(PuppyDoctor.class).setup();
        NativeGame.reset();
    }

    @After
    public void finish() {
        // The lifecycle test destroys the activity itself, so the check keeps it from being driven
        // through pause and destroy a second time.
        if (!mGame.get().isDestroyed()) mGame.pause().stop().destroy();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> logs(String tag) {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) out.add(item.msg);
        return out;
    }

    @Test
    public void banner() {
        BBAdMobHelper.setupBannerOnMainThread("banner");
        View banner = BBAdMobHelper.mAdMobBanner;
        // The banner view is expected inside the first child of the activity's content view, not
        // directly in the content view.
        assertSame(((ViewGroup) mGame.get().findViewById(android.R.id.content)).getChildAt(0), banner.getParent());
        BBAdMobHelper.showAdmobBanner(); // not loaded yet: ignored
        assertEquals(View.GONE, banner.getVisibility());

        BBAdMobHelper.loadBannerAdOnMainThread();
        idle();
        BBAdMobHelper.showAdmobBanner();
        assertEquals(View.VISIBLE, banner.getVisibility());
        BBAdMobHelper.hideAdmobBanner();
        assertEquals(View.GONE, banner.getVisibility());
        // Readiness is asked on each show and on load, so a show before loading adds one
        // getIsBannerReady() and nothing more. The sizes are pixels at the xxhdpi density set by
        // the class's config.
        assertEquals(asList("getIsBannerReady()", "getIsBannerReady()", "setIsBannerReady(true)",
                "setAdMobBannerSize(960, 150)", "getIsBannerReady()", "isBannerAdShowing(true)",
                "setAdMobBannerSize(960, 150)", "isBannerAdShowing(false)"), NativeGame.calls);

        BBAdMobHelper.showBannerTop();
        // Masking keeps only the vertical part, so any horizontal gravity the helper adds does not
        // affect the check.
        assertEquals(Gravity.TOP, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity & Gravity.VERTICAL_GRAVITY_MASK);
        BBAdMobHelper.showBannerBottom();
        assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity & Gravity.VERTICAL_GRAVITY_MASK);
    }

    @Test
    public void interstitial() {
        BBAdMobHelper.setupInterstitialOnMainThread("interstitial");
        BBAdMobHelper.checkIfInterstitialIsLoaded(); // still loading: asks again
        idle();
        BBAdMobHelper.checkIfInterstitialIsLoaded(); // loaded: no request
        BBAdMobHelper.showInterstitialAd();
        idle();
        // Both loads answer at the first idle. Showing then opens and closes the ad, which marks
        // it not ready and reloads it.
        assertEquals(asList("isInterstitialAdReady(true)", "isInterstitialAdReady(true)", "isInterstitialAdShowing(true)",
                "isInterstitialAdShowing(false)", "isInterstitialAdReady(false)", "isInterstitialAdReady(true)"),
                NativeGame.calls);
    }

    @Test
    public void rewardedVideo() {
        BBAdMobHelper.setupRewardedVideoOnMainThread("reward");
        BBAdMobHelper.showRewardedVideoAd(); // not loaded yet: asks for a load instead
        idle();
        BBAdMobHelper.showRewardedVideoAd();
        idle();
        assertEquals(asList("isRewardedVideoAdReady(true)", "isRewardedVideoAdReady(true)",
                "isRewardedVideoAdShowing(true)", "setIsBannerReady(false)",
                "onRewardPlayerForWatching(" + RewardedVideoAd.REWARD_AMOUNT + ")", "isRewardedVideoAdShowing(false)",
                "onRewardedVideoAdClosed()", "isRewardedVideoAdReady(true)"), NativeGame.calls);
    }

    @Test
    public void lifecycle() {
        BBAdMobHelper.setupBannerOnMainThread("banner");
        BBAdMobHelper.setupRewardedVideoOnMainThread("reward");
        ShadowLog.reset();
        // Rewarded video is paused, resumed and destroyed before the banner view at every step.
        mGame.pause().resume().pause().stop().destroy();
        assertEquals(asList("RewardedVideoAd pause", "AdView pause", "RewardedVideoAd resume", "AdView resume",
                "RewardedVideoAd pause", "AdView pause", "RewardedVideoAd destroy", "AdView destroy"), logs("Ads"));
    }

    @Test
    public void analyticsOnlyAfterInit() throws Exception {
        Field analytics = BBFirebaseHelper.class.getDeclaredField("mFirebaseAnalytics");
        analytics.setAccessible(true);
        // Clearing the static field with reflection puts the helper back in its state before
        // BBFirebaseHelper.init.
        analytics.set(null, null); // as before BBFirebaseHelper.init
        BBAdMobHelper.setupInterstitialOnMainThread("interstitial");
        idle();
        BBAdMobHelper.showInterstitialAd();
        idle();
        // Ads shown while analytics is not set up log no events.
        assertTrue(logs("FirebaseAnalytics").isEmpty());

        BBFirebaseHelper.init(mGame.get());
        BBAdMobHelper.showInterstitialAd();
        idle();
        assertEquals(asList("BBAdMob_Interstitial_Shown", "BBAdMob_Interstitial_Closed"), logs("FirebaseAnalytics"));
    }
}
