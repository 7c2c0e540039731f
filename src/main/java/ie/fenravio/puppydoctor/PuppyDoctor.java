/*
 * Main game activity. It loads the native cocos2dcpp library when the class loads and supplies the
 * GL surface. It also ties the in-app billing helper to onCreate, onResume, onStop and onDestroy,
 * and lets that helper claim activity results first.
 */
package ie.fenravio.puppydoctor;

import android.content.Intent;
import android.os.Bundle;

import com.diwublog.AnalyticX.AnalyticXBridge;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.InAppBillingHelper;

public class PuppyDoctor extends AppActivity
{
	static {
		System.loadLibrary ("cocos2dcpp");
	}
	
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		
		AnalyticXBridge.sessionContext = getApplicationContext();
		InAppBillingHelper.initInAppBillingHelper(this);
	}
	
	@Override
    public Cocos2dxGLSurfaceView onCreateView() {
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // Arguments are red, green, blue, alpha, depth and stencil bits: an RGB565 surface with no
        // alpha, a 16-bit depth buffer and an 8-bit stencil buffer.
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
        return glSurfaceView;
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		InAppBillingHelper.handleOnResume();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		InAppBillingHelper.handleOnStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		InAppBillingHelper.tearDownInAppBillingHelper();
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The superclass sees the result only when the billing helper reports that it did not
		// handle it.
		if (!InAppBillingHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
