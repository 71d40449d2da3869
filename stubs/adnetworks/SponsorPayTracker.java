package adnetworks;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the SponsorPay ad network's install and session tracking, which is not rebuilt:
 * it only logs what DorraraAgent hands it.
 */
public class SponsorPayTracker {
	private static final String TAG = "SponsorPay";
	
	public static void trackInstall(Activity activity, String key) {
		Log.i(TAG, "install of " + activity.getPackageName() + ", key " + key);
	}
	
	public static void sessionPaused(Activity activity) {
		Log.i(TAG, "session paused in " + activity.getLocalClassName());
	}
	
	public static void sessionResumed(Activity activity, String app) {
		Log.i(TAG, "session resumed in " + activity.getLocalClassName() + " for " + app);
	}
}
