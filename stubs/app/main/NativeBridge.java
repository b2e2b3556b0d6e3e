/*
 * Stand-in for the game engine's native side, which is not available here: each call that the
 * app makes is logged under the tag NativeBridge.
 */
package app.main;

import android.util.Log;

public class NativeBridge {

	public void JniMarketFuncOnCompleteOnDownload() {
		Log.i("NativeBridge", "JniMarketFuncOnCompleteOnDownload()");
	}

	public void JniMarketFuncOnErrorOnDownload(String message) {
		Log.i("NativeBridge", "JniMarketFuncOnErrorOnDownload(" + message + ")");
	}

	public void JniMarketFuncOnCancelOnDownload() {
		Log.i("NativeBridge", "JniMarketFuncOnCancelOnDownload()");
	}

}
