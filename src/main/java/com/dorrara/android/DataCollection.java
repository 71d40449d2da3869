/*
 * collection() starts a new thread that POSTs the game id, player id and device id to the base URL
 * plus DEVICE_UPLOAD_URL. The constructor only stores the activity and ids that the thread later
 * reads.
 */
package com.dorrara.android;

import android.app.Activity;
import android.os.Bundle;

/**
 * Uploads this device's data to the platform after a login, off the main thread.
 */
public class DataCollection {
	private static final String TAG = "DataCollection";
	
	private Activity mActivity;
	private String mAppId;
	private String mPlayerId;
	
	public DataCollection(Activity activity, String appId, String playerId) {
		mActivity = activity;
		mAppId = appId;
		mPlayerId = playerId;
	}
	
	public void collection() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Bundle params = new Bundle();
					params.putString(Dorrara.KEY_GAME_ID, mAppId);
					params.putString(Dorrara.KEY_PLAYER_ID, mPlayerId);
					params.putString("device_id", Util.getIMEI(mActivity));
					Util.openUrl(Dorrara.getBaseUrl() + Dorrara.DEVICE_UPLOAD_URL, Util.Method.post, params);
				} catch (Exception e) {
					// The caller has already returned by now, so a failure can only be logged, and
					// nothing retries the upload.
					Util.log(TAG, "Device upload failed: " + e);
				}
			}
		}).start();
	}
}
