// The start: Robolectric is the Android host. It installs the Play Store stand-in, launches
// PuppyDoctor and plays the native game's part at launch, calling the Java entry points by name
// as the game does through JNI. Run with `mvn -q test -Dtest=Start` (add -Dstore=amazon for a
// device with the Amazon Appstore instead); plain `mvn test` skips it.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;

import com.velnozo.bbadmob.BBAdMobHelper;

import ie.fenravio.puppydoctor.PuppyDoctor;

import org.cocos2dx.lib.InAppBillingHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final String AD_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        boolean amazon = "amazon".equals(System.getProperty("store"));
        if (amazon) {
            PackageInfo venezia = new PackageInfo();
            venezia.packageName = "com.amazon.venezia";
            shadowOf(app.getPackageManager()).installPackage(venezia);
        } else {
            PlayStore store = PlayStore.install(app);
            store.addProduct("puppydoctor.pack1", "0.99 EUR");
            store.addProduct("puppydoctor.pack2", "1.99 EUR");
        }
        NativeGame.reset();

        ActivityController<PuppyDoctor> controller = Robolectric.buildActivity(PuppyDoctor.class).setup();
        jni(InAppBillingHelper.class, "addProductId", "puppydoctor.pack1");
        jni(InAppBillingHelper.class, "addProductId", "puppydoctor.pack2");
        // A placeholder key: it can verify no purchase.
        jni(InAppBillingHelper.class, "startSetup", "placeholder-key");
        jni(BBAdMobHelper.class, "setupBannerOnMainThread", AD_ID);
        jni(BBAdMobHelper.class, "setupInterstitialOnMainThread", AD_ID);
        jni(BBAdMobHelper.class, "setupRewardedVideoOnMainThread", AD_ID);
        NativeGame.await("nativeGotPriceForIdentifier", 5000);
        jni(BBAdMobHelper.class, "loadBannerAdOnMainThread");
        NativeGame.await("setAdMobBannerSize", 5000);
        jni(BBAdMobHelper.class, "showAdmobBanner");
        NativeGame.await("isBannerAdShowing", 5000);
        NativeGame.await("nativeGotPriceForIdentifier(1.99", 1000);
        if (amazon) {
            // With no Appstore on the device, the SDK answers each request FAILED after a few seconds.
            jni(InAppBillingHelper.class, "buyProduct", "puppydoctor.pack1");
            NativeGame.await("nativePurchaseFailed", 60000);
        }

        printView(controller.get().getWindow().getDecorView(), "");
        controller.pause().stop().destroy();
    }

    /** Calls a static entry point by name, whatever its access, as JNI does. */
    static void jni(Class<?> owner, String name, String... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        Method method = owner.getDeclaredMethod(name, types);
        method.setAccessible(true);
        method.invoke(null, (Object[]) args);
    }

    private static void printView(View view, String indent) {
        System.out.println("view: " + indent + view.getClass().getSimpleName()
                + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printView(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
