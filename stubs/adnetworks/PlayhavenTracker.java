package adnetworks;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Playhaven ad network's install and session tracking, which is not rebuilt:
 * it only logs what DorraraAgent hands it.
 */
public class PlayhavenTracker {
	private static final String TAG = "Playhaven";
	
	public static void trackInstall(Activity activity, String key, String secret) {
		Log.i(TAG, "install of " + activity.getPackageName() + ", key " + key + ", secret " + secret);
	}
	
	public static void sessionPaused(Activity activity) {
		Log.i(TAG, "session paused in " + activity.getLocalClassName());
	}
	
	public static void sessionResumed(Activity activity, String app) {
		Log.i(TAG, "session resumed in " + activity.getLocalClassName() + " for " + app);
	}
}
