/*
 * The three setters store ad network keys in static fields, and the other methods forward install
 * and session events to three trackers. The setters must run before register(), which passes
 * whatever keys are stored at that moment, null for any never set.
 */
package com.dorrara.android.cpi;

import android.app.Activity;

import adnetworks.PlayhavenTracker;
import adnetworks.SponsorPayTracker;
import adnetworks.TapjoyTracker;

/**
 * Reports the game's install and sessions to the ad networks, with the keys it was given.
 */
public class DorraraAgent {
	private static String sSponsorPayKey;
	private static String sPlayhavenKey;
	private static String sPlayhavenSecret;
	private static String sTapjoyKey;
	private static String sTapjoySecret;
	
	public static void setSponsorPay(String key) {
		sSponsorPayKey = key;
	}
	
	public static void setPlayhaven(String key, String secret) {
		sPlayhavenKey = key;
		sPlayhavenSecret = secret;
	}
	
	public static void setTapjoy(String key, String secret) {
		sTapjoyKey = key;
		sTapjoySecret = secret;
	}
	
	public static void register(Activity activity) {
		SponsorPayTracker.trackInstall(activity, sSponsorPayKey);
		PlayhavenTracker.trackInstall(activity, sPlayhavenKey, sPlayhavenSecret);
		TapjoyTracker.trackInstall(activity, sTapjoyKey, sTapjoySecret);
	}
	
	/**
	 * Pause and resume reach the three trackers in the same fixed order. They pass only the
	 * activity and, on resume, the app string, never the stored keys.
	 */
	public static void onPause(Activity activity) {
		SponsorPayTracker.sessionPaused(activity);
		PlayhavenTracker.sessionPaused(activity);
		TapjoyTracker.sessionPaused(activity);
	}
	
	public static void onResume(Activity activity, String dorraraApp) {
		SponsorPayTracker.sessionResumed(activity, dorraraApp);
		PlayhavenTracker.sessionResumed(activity, dorraraApp);
		TapjoyTracker.sessionResumed(activity, dorraraApp);
	}
}
