// Stand-in for libcocos2dcpp, the native C++ game (not rebuilt): Robolectric shadows of every
// native method of BBAdMobHelper and InAppBillingHelper. Each call is recorded in order and
// printed; getIsBannerReady answers what setIsBannerReady last stored.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velnozo.bbadmob.BBAdMobHelper;

import org.cocos2dx.lib.InAppBillingHelper;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NativeGame {
    public static final List<String> calls = new ArrayList<>();
    private static boolean sBannerReady = false;

    static void record(String name, Object... args) {
        String args1 = Arrays.deepToString(args);
        String line = name + "(" + args1.substring(1, args1.length() - 1) + ")";
        calls.add(line);
        System.out.println("native: " + line);
    }

    public static void reset() {
        calls.clear();
        sBannerReady = false;
    }

    /** Idles the main looper until a recorded call starts with prefix, or millis have passed. */
    public static boolean await(String prefix, long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            for (String call : calls) {
                if (call.startsWith(prefix)) return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        } while (System.currentTimeMillis() < end);
        return false;
    }

    @Implements(value = BBAdMobHelper.class, isInAndroidSdk = false)
    public static class AdMob {
        @Implementation protected static void onRewardPlayerForWatching(int nGems) { record("onRewardPlayerForWatching", nGems); }
        @Implementation protected static void isInterstitialAdReady(boolean ready) { record("isInterstitialAdReady", ready); }
        @Implementation protected static void isInterstitialAdShowing(boolean active) { record("isInterstitialAdShowing", active); }
        @Implementation protected static void onRewardedVideoAdClosed() { record("onRewardedVideoAdClosed"); }
        @Implementation protected static void isRewardedVideoAdReady(boolean ready) { record("isRewardedVideoAdReady", ready); }
        @Implementation protected static void isRewardedVideoAdShowing(boolean active) { record("isRewardedVideoAdShowing", active); }
        @Implementation protected static boolean getIsBannerReady() { record("getIsBannerReady"); return sBannerReady; }
        @Implementation protected static void setIsBannerReady(boolean active) { record("setIsBannerReady", active); sBannerReady = active; }
        @Implementation protected static void isBannerAdShowing(boolean active) { record("isBannerAdShowing", active); }
        @Implementation protected static void setAdMobBannerSize(int width, int height) { record("setAdMobBannerSize", width, height); }
    }

    @Implements(value = InAppBillingHelper.class, isInAndroidSdk = false)
    public static class Billing {
        @Implementation protected static void nativeProductPurchased(String productId) { record("nativeProductPurchased", productId); }
        @Implementation protected static void nativePurchaseFailed(String productId) { record("nativePurchaseFailed", productId); }
        @Implementation protected static void nativeIsAmazonAppStore(int isAmazon) { record("nativeIsAmazonAppStore", isAmazon); }
        @Implementation protected static void nativeEnableStoreButtons() { record("nativeEnableStoreButtons"); }
        @Implementation protected static void nativeDisableStoreButtons() { record("nativeDisableStoreButtons"); }
        @Implementation protected static void nativeCheckPurchasedIds(String[] ids) { record("nativeCheckPurchasedIds", (Object) ids); }
        @Implementation protected static void nativeConsumptionFinished() { record("nativeConsumptionFinished"); }
        @Implementation protected static void nativeGotPriceForIdentifier(String price, String identifier) { record("nativeGotPriceForIdentifier", price, identifier); }
    }
}
