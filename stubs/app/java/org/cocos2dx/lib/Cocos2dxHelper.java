// Stand-in for Cocos2d-x's Cocos2dxHelper: the main looper stands in for the engine's GL thread.
package org.cocos2dx.lib;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

public class Cocos2dxHelper {
    private static final Handler sGLThread = new Handler(Looper.getMainLooper());

    public static Context getContext() {
        return Cocos2dxActivity.getContext();
    }

    public static void runOnGLThread(Runnable runnable) {
        sGLThread.post(runnable);
    }

    public static boolean isKindleFire() {
        return Build.MANUFACTURER.equals("Amazon")
                && (Build.MODEL.equals("Kindle Fire") || Build.MODEL.startsWith("KF"));
    }

    public static boolean isPackageInstalled(String packageName) {
        try {
            getContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
