package ie.fenravio.puppydoctor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.ViewGroup;

import ie.velnozo.util.ConflictListContainer;
import ie.velnozo.util.ConflictPayload;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.InAppBillingHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import stubs.NativeGame;

@RunWith(RobolectricTestRunner.class)
public class PuppyDoctorTest {

    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private static String storeChoice() {
        NativeGame.reset();
        Robolectric.buildActivity(PuppyDoctor.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return String.join(" ", NativeGame.calls).replaceAll(".*(nativeIsAmazonAppStore\\(\\d\\)).*", "$1");
    }

    @Test
    public void startsWithTheGameViewAndTheNotificationSettings() {
        PuppyDoctor activity = Robolectric.buildActivity(PuppyDoctor.class).setup().get();

        ViewGroup content = activity.findViewById(android.R.id.content);
        ViewGroup frame = (ViewGroup) content.getChildAt(0);
        assertTrue(frame.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
        SharedPreferences prefs = activity.getSharedPreferences("notifications", 0);
        assertEquals(PuppyDoctor.class.getName(), prefs.getString("appClassName", null));
        assertEquals(R.drawable.icon, prefs.getInt("smallIcon", -1));
    }

    @Test
    public void choosesTheStoreAndTellsTheGame() {
        assertFalse(storeChoice().startsWith("nativeIsAmazonAppStore"));
        install("com.android.vending");
        assertEquals("nativeIsAmazonAppStore(0)", storeChoice());
        install("com.amazon.venezia");
        assertEquals("nativeIsAmazonAppStore(1)", storeChoice());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.amazon.venezia");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.android.vending");
        ShadowBuild.setManufacturer("Amazon");
        ShadowBuild.setModel("KFTT");
        assertEquals("nativeIsAmazonAppStore(1)", storeChoice());
    }

    @Test
    public void showMessageToastsTheGamesText() {
        Robolectric.buildActivity(PuppyDoctor.class).setup();
        InAppBillingHelper.showMessage("Saved!");
        assertEquals("Saved!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void conflictListHandsBackItsConflictsInOrder() {
        ConflictListContainer container = new ConflictListContainer();
        ConflictPayload first = new ConflictPayload(false, 1, 2, "a", "local", "remote");
        ConflictPayload second = new ConflictPayload(true, 3, 4, "b", "local", "remote");
        container.addConflict(first);
        container.addConflict(second);
        assertArrayEquals(new ConflictPayload[] {first, second}, container.getConflicts());
    }
}
