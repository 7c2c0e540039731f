// Stand-in for Cocos2d-x's Cocos2dxActivity (the engine's Java library is not served): it lays out
// the game's GL view in a FrameLayout and places the ad banner in it; the engine itself is not run.
package org.cocos2dx.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.velnozo.bbadmob.BBAdMobHelper;

public abstract class Cocos2dxActivity extends Activity {
    private static final String TAG = Cocos2dxActivity.class.getSimpleName();
    private static Cocos2dxActivity sContext = null;
    private static FrameLayout mFrameLayout = null;

    public static Context getContext() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
        mFrameLayout = new FrameLayout(this);
        mFrameLayout.addView(onCreateView());
        setContentView(mFrameLayout);
    }

    public Cocos2dxGLSurfaceView onCreateView() {
        return new Cocos2dxGLSurfaceView(this);
    }

    public void showDialog(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).show();
    }

    public static void setupBannerLayout() {
        mFrameLayout.addView(BBAdMobHelper.mAdMobBanner, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    }

    public static void moveBannerTop() {
        moveBanner(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
    }

    public static void moveBannerBottom() {
        moveBanner(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    }

    private static void moveBanner(int gravity) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) BBAdMobHelper.mAdMobBanner.getLayoutParams();
        params.gravity = gravity;
        BBAdMobHelper.mAdMobBanner.setLayoutParams(params);
    }

    public static void queryPackageName() {
        Log.d(TAG, "Package name: " + sContext.getPackageName());
    }
}
