/*
 * Keeps a user session for a remote SDK service and opens its web dialogs for login, settings,
 * feed posts and app requests. Each endpoint URL is built by getApiUrl from getBaseUrl, which
 * picks sandbox or production, an optional locale segment and an action path. Session fields
 * (token, absolute expiry in ms, player id, user type, sig) live in instance fields and in one
 * private SharedPreferences file. The usual order is construct, call resumeSessionIfPossible, then
 * authorize. Every dialog entry point stores its listener in the single mDialogListener field, so
 * starting a second dialog redirects the first one's callbacks.
 */
package com.dorrara.android;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;

import com.dorrara.android.ad.InterstitialAd;
import com.dorrara.android.ad.MoreApp;

import java.io.IOException;
import java.util.Locale;

import org.apache.http.HttpException;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class Dorrara {
	private static final String TAG = "Dorrara";
	/**
	 * getBaseUrl chooses between this and BASE_URL_SANDBOX from the static sandBox flag; both end
	 * in a slash because getApiUrl appends directly.
	 */
	public static final String BASE_URL = "https://api-m.sdk-platform.example/";
	public static final String BASE_URL_SANDBOX = "https://devel-api-m.sdk-platform.example/";
	
	/**
	 * Relative action paths: getApiUrl places each after the base URL and the locale, e.g. locale
	 * "en_US" turns AUTHORIZE_URL into BASE_URL + "en_US/sns/login".
	 */
	static final String AUTHORIZE_URL = "sns/login";
	static final String SETTINGS_URL = "account/setting";
	public static final String PROFILE_URL = "sns/me";
	static final String DIALOG_URL = "sns/dialog";
	static final String DIALOG_ONLY_URL = "sns/dialogOnly";
	static final String ORDER_RECORD_URL = "orders/record";
	static final String DEVICE_UPLOAD_URL = "devices/upload";
	static final String AD_INTERSITIAL_URL = "ad/lrec";
	public static final String AD_BANNER_URL =  "ad/index";
	/**
	 * This one is absolute and goes to MoreApp as is, without getApiUrl.
	 */
	static final String MORE_APP_URL = "http://mobile.sdk-platform.example/promo/index";
	static final String REFRESH_TOKEN_URL = "sns/refreshtoken";
	public static final String BACKENDFEED_URL = "sns/backendFeed";
	public static final String FRIEND_URL = "sns/friends";
	public static final String SIGNED_REQUEST_SECRET = "YOUR_SIGNED_REQUEST_SECRET";
	
	/**
	 * authorizeCallback ignores results with any other request code.
	 */
	static final int REQUEST_CODE_AUTHORIZE = 100;
	
	/**
	 * The same key strings name request parameters, result Bundle entries and SharedPreferences
	 * entries, so saved and returned values line up.
	 */
	static final String KEY_APP_ID = "app_id";
	static final String KEY_GAME_ID = "game_id";
	static final String KEY_PLAYER_ID = "player_id";
	static final String KEY_ACCESS_TOKEN = "access_token";
	static final String KEY_REFRESH_TOKEN = "refresh_token";
	static final String KEY_EXPIRES = "expires_in";
	static final String KEY_CLEAR_COOKIE = "clear_cookie";
	static final String KEY_DIALOG_TYPE = "dialog_type";
	static final String KEY_USER_TYPE = "user_type";
	static final String KEY_SIG = "sig";
	static final String KEY_LOGIN_TYPE = "login_type";
	/**
	 * User types are compared as strings; only USER_TYPE_FB with a valid session sends feed and
	 * app-request dialogs to DIALOG_URL.
	 */
	static final String USER_TYPE_GUEST = "0";
	static final String USER_TYPE_NO_SNS = "1";
	static final String USER_TYPE_FB = "2";
	static final String USER_TYPE_OTHER_SNS = "3";
	static final String REDIRECT_URL = "http://sdk-callback.example/callback";
	private static final String SHAREDPREF_KEY = "DORRARA_SHAREDPREF_KEY";
	/**
	 * Static, so setSandBox on any instance switches the URLs for all instances and for the static
	 * getBaseUrl.
	 */
	private static boolean sandBox = false;
	
	/**
	 * The constructors set either mActivity or mService; getSharedPref uses whichever is present,
	 * checking the activity first.
	 */
	private Activity mActivity;
	private Service mService;
	private DialogListener mDialogListener;
	
	private SharedPreferences mPrefs;
	private String mAccessToken;
    /**
     * Absolute expiry in epoch milliseconds; 0 (the default and the value after logout) makes
     * isSessionValid false.
     */
    private long mAccessExpires;
    private String mPlayerId;
    private String mUserType;
    private String mSig;
    
	private String mAppId;
	private String mAppKey;
	private String mLocale;
	
	/**
	 * mLocale becomes the default locale's string form, e.g. "en_US", which getApiUrl inserts into
	 * every API URL.
	 */
	public Dorrara(Activity activity, String appId, String appKey) {
		mActivity = activity;
        mAppId = appId;
        mAppKey = appKey;
        mLocale = Locale.getDefault().toString();
	}
	
	/**
	 * Also rewrites the activity's resource configuration so its resources resolve in the given
	 * locale and match the locale used in URLs.
	 */
	public Dorrara(Activity activity, String appId, String appKey, Locale locale) {
		mActivity = activity;
        mAppId = appId;
        mAppKey = appKey;
        
        mLocale = locale.toString();
        Configuration c = new Configuration(mActivity.getResources().getConfiguration());
        c.locale = locale;
        mActivity.getResources().updateConfiguration(c, mActivity.getResources().getDisplayMetrics());
        
	}
	
	/**
	 * Static helper that reapplies a fixed locale after a configuration change, also setting the
	 * JVM default locale; the context must be a ContextWrapper or the casts throw
	 * ClassCastException.
	 */
	public static void onConfigurationChanged(Configuration newConfig, Context context, Locale locale) {
		newConfig.locale = locale;
        Locale.setDefault(locale);
        ((ContextWrapper) context).getBaseContext().getResources().updateConfiguration(newConfig,
        		((ContextWrapper) context).getBaseContext().getResources().getDisplayMetrics());
	}
	
	/**
	 * mLocale stays null here, so getApiUrl builds URLs without a locale segment.
	 */
	public Dorrara(Service service, String appId, String appKey) {
		mService = service;
        mAppId = appId;
        mAppKey = appKey;
	}
	
	/**
	 * Call before isSessionValid or authorize, or a saved session is ignored and login opens
	 * again. Saved strings that are missing leave the current fields unchanged, but the expiry is
	 * always overwritten, with 0 when absent.
	 */
	public void resumeSessionIfPossible() {
		mPrefs = getSharedPref();
        if (mPrefs != null) {
        	String access_token = mPrefs.getString(KEY_ACCESS_TOKEN, null);
    		if (access_token != null) {
    			setAccessToken(access_token);
    		}
    		
    		String player_id = mPrefs.getString(KEY_PLAYER_ID, null);
    		if (player_id != null) {
    			setPlayerId(player_id);
    		}
    		
    		setAccessExpires(mPrefs.getLong(KEY_EXPIRES, 0));
    		
    		String user_type = mPrefs.getString(KEY_USER_TYPE, null);
    		if (user_type != null) {
    			setUserType(user_type);
    		}
    		
    		String sig = mPrefs.getString(KEY_SIG, null);
    		if (sig != null) {
    			setSig(sig);
    		}
        }
	}
	
	/**
	 * Cookies are cleared first, even on the valid-session path. A valid session returns the saved
	 * values from SharedPreferences without opening anything. Otherwise the login dialog opens; an
	 * empty result bundle reaches neither saveSessionValue nor the caller.
	 */
	public void authorize(DialogListener listener) {
		Util.clearCookies(mActivity);
		mDialogListener = listener;
		
		if (!isSessionValid()) {
			Bundle params = new Bundle();
			
			dialog(mActivity, AUTHORIZE_URL, params, true, new DialogListener() {
				@Override
				public void onComplete(Bundle values) {
					if (!values.isEmpty()) {
						saveSessionValue(values);
						mDialogListener.onComplete(values);
					} 
				}

				@Override
				public void onCancel() {
					Util.log(TAG+"-authorize", "Login canceled");
					mDialogListener.onCancel();
				}
				
				@Override
				public void onError(DorraraError e) {
					Util.log(TAG+"-authorize", "Login failed: " + e.getErrorType());
					mDialogListener.onError(e);
				}
			});
		} else {
			Bundle values = getSessionValue();
			mDialogListener.onComplete(values);
		}
	}

	/**
	 * Handles a login finished through an activity result rather than the dialog. An "error" extra
	 * of "login_denied" and any non-OK result both count as a cancel; other errors become a
	 * DorraraError.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		if (mDialogListener == null || requestCode != REQUEST_CODE_AUTHORIZE) {
			return;
		}
		
		if (resultCode == Activity.RESULT_OK) {
			String error = data.getStringExtra("error");
			if (error == null) {
				mAccessToken = data.getStringExtra(KEY_ACCESS_TOKEN);
				String refreshToken = data.getStringExtra(KEY_REFRESH_TOKEN);
				// expires_in arrives as seconds in a string, e.g. "3600" at time T gives T +
				// 3,600,000 ms; a non-numeric value throws NumberFormatException.
				mAccessExpires = (Integer.valueOf(data.getStringExtra(KEY_EXPIRES)) * 1000L) + System.currentTimeMillis();
				mPlayerId = data.getStringExtra(KEY_PLAYER_ID);
				mUserType = data.getStringExtra(KEY_USER_TYPE);
				mSig = data.getStringExtra(KEY_SIG);
				Bundle values = new Bundle();
				values.putString(KEY_ACCESS_TOKEN, mAccessToken);
				values.putString(KEY_REFRESH_TOKEN, refreshToken);
				// Stored as a long, so saveSessionValue takes its Long branch and keeps this
				// absolute time.
				values.putLong(KEY_EXPIRES, mAccessExpires);
				values.putString(KEY_PLAYER_ID, mPlayerId);
				values.putString(KEY_USER_TYPE, mUserType);
				values.putString(KEY_SIG, mSig);
				saveSessionValue(values);
				mDialogListener.onComplete(values);
				
				new DataCollection(mActivity, mAppId, mPlayerId).collection();
			} else if (error.equals("login_denied")) {
				mDialogListener.onCancel();
			} else {
				mDialogListener.onError(new DorraraError(error));
			}
		} else {
			mDialogListener.onCancel();
		}
	}
	
	/**
	 * Copies the result into the fields and writes them all to SharedPreferences together; an
	 * empty bundle changes nothing. The refresh token is saved but kept in no field.
	 */
	private void saveSessionValue(Bundle values) {
		Util.log(TAG, values.keySet().toString());
		if (!values.isEmpty()) {
			mAccessToken = values.getString(KEY_ACCESS_TOKEN);
			String refreshToken = values.getString(KEY_REFRESH_TOKEN);
			// expires_in is either the absolute expiry time (long) or the lifetime in seconds (string)
			Object expires = values.get(KEY_EXPIRES);
			if (expires instanceof Long) {
				mAccessExpires = (Long) expires;
			} else {
				// Example: "7200" at time T stores T + 7,200,000 ms.
				mAccessExpires = (Integer.valueOf(values.getString(KEY_EXPIRES)) * 1000L) + System.currentTimeMillis();
			}
			mPlayerId = values.getString(KEY_PLAYER_ID);
			mUserType = values.getString(KEY_USER_TYPE);
			mSig = values.getString(KEY_SIG);
			
			mPrefs = getSharedPref();
	        SharedPreferences.Editor editor = mPrefs.edit();
	        editor.putString(KEY_ACCESS_TOKEN, mAccessToken);
	        editor.putString(KEY_REFRESH_TOKEN, refreshToken);
	        editor.putString(KEY_PLAYER_ID, mPlayerId);
	        editor.putLong(KEY_EXPIRES, mAccessExpires);
	        editor.putString(KEY_USER_TYPE, mUserType);
	        editor.putString(KEY_SIG, mSig);
	        // commit writes synchronously, so the values are on disk before the listener is
	        // called.
	        editor.commit();
	        
	        new DataCollection(mActivity, mAppId, mPlayerId).collection();
		}
	}
	
	/**
	 * Rebuilds the result Bundle from SharedPreferences with the expiry as a long; with no
	 * preferences it returns an empty Bundle.
	 */
	private Bundle getSessionValue() {
		mPrefs = getSharedPref();
        
		Bundle values;
		if (mPrefs != null) {
			values = new Bundle();
			values.putString(KEY_ACCESS_TOKEN, mPrefs.getString(KEY_ACCESS_TOKEN, null));
			values.putString(KEY_REFRESH_TOKEN, mPrefs.getString(KEY_REFRESH_TOKEN, null));
			values.putLong(KEY_EXPIRES, mPrefs.getLong(KEY_EXPIRES, 0));
			values.putString(KEY_PLAYER_ID, mPrefs.getString(KEY_PLAYER_ID, null));
			values.putString(KEY_USER_TYPE, mPrefs.getString(KEY_USER_TYPE, null));
			values.putString(KEY_SIG, mPrefs.getString(KEY_SIG, null));
		} else {
			values = new Bundle();
		}
		return values;
	}
	
	/**
	 * Updates one string entry and leaves the rest of the saved session in place.
	 */
	private void setToSharedPref(String KEY, String value) {
		mPrefs = getSharedPref();
	    SharedPreferences.Editor editor = mPrefs.edit();
		
	    editor.putString(KEY, value);
	    editor.commit();
	}
	
	/**
	 * Needs a token and an expiry strictly later than now; a session resumed without a saved
	 * expiry reads 0 and fails.
	 */
	public boolean isSessionValid() {	
		return ((mAccessToken != null) && (mAccessExpires > System.currentTimeMillis()));
	}
	
	/**
	 * A null user type, as before any login or restore, counts as guest.
	 */
	public boolean isGuest() {
		if (mUserType != null) {
			return mUserType.equals(USER_TYPE_GUEST);
		} else {
			return true;
		}
	}
	
	/**
	 * Opens the account settings dialog; only user_type from the result is applied and saved.
	 * Unlike authorize, the caller's listener is called even for an empty result.
	 */
	public void settings(DialogListener listener) {
		mDialogListener = listener;
		Bundle params = new Bundle();
		dialog(mActivity, SETTINGS_URL, params, false, new DialogListener() {
			@Override
			public void onComplete(Bundle values) {
				if (!values.isEmpty()) {
					String user_type = values.getString(KEY_USER_TYPE);
					if (user_type != null) {
						setUserType(user_type);
						setToSharedPref(KEY_USER_TYPE, user_type);
					}
				}
				mDialogListener.onComplete(values);
			}

			@Override
			public void onCancel() {
				Util.log(TAG+"-settings", "settings canceled");
				mDialogListener.onCancel();
			}
			
			@Override
			public void onError(DorraraError e) {
				Util.log(TAG+"-settings", "settings failed: " + e.getErrorType());
				mDialogListener.onError(e);
			}
		});
	}
	
	/**
	 * The caller's params bundle is modified: dialog_type is set to "feed", and dialog adds the
	 * base parameters.
	 */
	public void feedDialog(Bundle params, DialogListener listener) {
		String url = "";
		if (isSessionValid() && USER_TYPE_FB.equals(mUserType)) {
			url = DIALOG_URL;
		} else {
			url = DIALOG_ONLY_URL;
		}
		
		if (!url.equals("")) {
			params.putString(KEY_DIALOG_TYPE, "feed");
			mDialogListener = listener;
			dialog(mActivity, url, params, false, new DialogListener() {
				@Override
				public void onComplete(Bundle values) {
					Util.log(TAG+"-dialog", "" + values);
					mDialogListener.onComplete(values);
				}

				@Override
				public void onCancel() {
					Util.log(TAG+"-dialog", "Login canceled");
					mDialogListener.onCancel();
				}
				
				@Override
				public void onError(DorraraError e) {
					Util.log(TAG+"-dialog", "Login failed: " + e.getErrorType());
					mDialogListener.onError(e);
				}
			});
		} else {
			Util.log(TAG+"-dialog", "Error in FB dialog");
		}
	}
	
	/**
	 * Same routing as feedDialog, with dialog_type "apprequests".
	 */
	public void appRequestsDialog(Bundle params, DialogListener listener) {
		String url = "";
		if (isSessionValid() && USER_TYPE_FB.equals(mUserType)) {
			url = DIALOG_URL;
		} else {
			url = DIALOG_ONLY_URL;
		}
		
		if (!url.equals("")) {
			params.putString(KEY_DIALOG_TYPE, "apprequests");
			mDialogListener = listener;
			dialog(mActivity, url, params, false, new DialogListener() {
				@Override
				public void onComplete(Bundle values) {
					Util.log(TAG+"-dialog", "" + values);
					mDialogListener.onComplete(values);
				}

				@Override
				public void onCancel() {
					Util.log(TAG+"-dialog", "Login canceled");
					mDialogListener.onCancel();
				}
				
				@Override
				public void onError(DorraraError e) {
					Util.log(TAG+"-dialog", "Login failed: " + e.getErrorType());
					mDialogListener.onError(e);
				}
			});
		} else {
			Util.log(TAG+"-dialog", "Error in FB dialog");
		}
	}
	
	/**
	 * Clears every saved entry, the refresh token included, and the cookies; mPlayerId keeps its
	 * value. The listener is called at once with a null bundle.
	 */
	public void logout(final DialogListener listener) {
		mPrefs = getSharedPref();
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.clear();
        editor.commit();
		Util.clearCookies(mActivity);
        mAccessToken = null;
        mAccessExpires = 0;
        mUserType = USER_TYPE_GUEST;
        mSig = null;
        listener.onComplete(null);
	}
	
	/**
	 * Blocking HTTP GET against the current base URL and locale, with game_id and any access token
	 * added.
	 */
	public String request(String graphPath)
		      throws ClientProtocolException, IOException, HttpException {
		return request(graphPath, getBaseParams(), Util.Method.get);
	}
	
	public String request(String graphPath, Bundle params)
			throws ClientProtocolException, IOException, HttpException {
		return request(graphPath, params, Util.Method.get);
	}
	
	public String request(String graphPath, Bundle params, Util.Method httpMethod)
			throws ClientProtocolException, IOException, HttpException {
		// putAll overwrites same-named keys, so base values replace any game_id or access_token
		// the caller set.
		params.putAll(getBaseParams());
		return Util.openUrl(getApiUrl(getBaseUrl(), graphPath), httpMethod, params);
	}

	public void dialog(Context context, String action, boolean showAlert, DialogListener listener) {
		dialog(context, action, new Bundle(), showAlert, listener);
	}
	
	/**
	 * Builds the full query URL and shows an MDialog for it. If the INTERNET permission is not
	 * granted, nothing is shown and the listener is never called.
	 */
	public void dialog(Context context, String action, Bundle parameters, boolean showAlert, DialogListener listener) {
		String endpoint = getApiUrl(getBaseUrl(), action);
		parameters.putAll(getBaseParams());
		// dialogOnly requests are sent without the access token
		if (action.equals(DIALOG_ONLY_URL)) {
			// Removed after the merge, because getBaseParams adds the token whenever one is held.
			parameters.remove(KEY_ACCESS_TOKEN);
		} 
		
		String url = endpoint + "?" + Util.encodeUrl(parameters);
		if (context.checkCallingOrSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED) {
			new MDialog(context, mAppKey, url, showAlert, listener).show();
		}
	}
	
	/**
	 * Blocking call that expects JSON of the form {"result": {"access_token", "expires_in"}}. The
	 * new token and expiry go into the fields and the returned Bundle but are not written to
	 * SharedPreferences. On a null response or a JSON error it returns an empty Bundle.
	 */
	public Bundle refreshToken(String refreshToken)
			throws ClientProtocolException, IOException, HttpException {
		Bundle params = new Bundle();
		params.putString(KEY_REFRESH_TOKEN, refreshToken);
		params.putString(KEY_GAME_ID, mAppId);
		
		Util.log("Dorrara", params.keySet().toString());
		
		String result = Util.openUrl(getApiUrl(getBaseUrl(),REFRESH_TOKEN_URL), Util.Method.get, params);
		Bundle values = new Bundle();
		if (result != null) {
			try {
				JSONObject jsonObject = new JSONObject(result);
				jsonObject = jsonObject.getJSONObject("result");
				
				mAccessToken = jsonObject.getString(KEY_ACCESS_TOKEN);
				// Seconds to absolute ms as elsewhere, e.g. "3600" at time T gives T + 3,600,000.
				mAccessExpires = (Integer.valueOf(jsonObject.getString(KEY_EXPIRES)) * 1000L) + System.currentTimeMillis();
				
				values.putString(KEY_ACCESS_TOKEN, mAccessToken);
				values.putLong(KEY_EXPIRES, mAccessExpires);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return values;
	}
	
	public String getSharePrefKey() {
		return SHAREDPREF_KEY;
	}
	
	public Activity getActivity() {
		return mActivity;
	}
	
	public String getAppId() {
		return mAppId;
	}
	
	public String getAccessToken() {
		return mAccessToken;
	}
	
	public long getAccessExpires() {
		return mAccessExpires;
	}
	
	public String getPlayerId() {
		return mPlayerId;
	}
	
	public String getSig() {
		return mSig;
	}
	
	public void setActivity(Activity activity) {
		mActivity = activity;
	}
	
	public void setPlayerId(String playerId) {
		mPlayerId = playerId;
	}
	
	public void setAccessToken(String accessToken) {
		mAccessToken = accessToken;
	}
	
	public void setAccessExpires(long expires) {
		mAccessExpires = expires; 
	}
	
	public void setUserType(String type) {
		mUserType = type; 
	}
	
	public void setSig(String sig) {
		mSig = sig;
	}
	
	public void setSandBox(Boolean bool) {
		sandBox = bool;
	}
	
	/**
	 * Returns null when neither an activity nor a service was supplied.
	 */
	public SharedPreferences getSharedPref() {
		SharedPreferences pref = null;
		if (mActivity != null) {
			pref = mActivity.getSharedPreferences(SHAREDPREF_KEY, Context.MODE_PRIVATE);
		} else if (mService != null) {
			pref = mService.getSharedPreferences(SHAREDPREF_KEY, Context.MODE_PRIVATE);
		}
		return pref;
	}
	
	/**
	 * Returns a new Bundle on each call and omits null values, so requests made before login carry
	 * no access_token.
	 */
	public Bundle getBaseParams() {
		Bundle params = new Bundle();
		if (mAppId != null) {
			params.putString(KEY_GAME_ID, mAppId);
		}
		if (mAccessToken != null) {
			params.putString(KEY_ACCESS_TOKEN, mAccessToken);
		}
		return params;
	}
	
	public static String getBaseUrl() {
		String baseUrl = "";
		if (sandBox) {
			baseUrl = BASE_URL_SANDBOX;
		} else {
			baseUrl = BASE_URL;
		}
		return baseUrl;
	}
	
	/**
	 * Concatenates without adding separators, e.g. BASE_URL + "en_US" + "/" + "sns/me"; with a
	 * null locale, BASE_URL + "sns/me".
	 */
	public String getApiUrl(String Url, String action) {
		String url = "";
		if (mLocale != null) {
			url = Url + mLocale + "/" + action;
		} else {
			url = Url + action;
		}
		return url;
	}
	
	public MoreApp getMoreApp() {
		return new MoreApp(mActivity, mLocale, MORE_APP_URL);
	}
	
	/**
	 * Unlike getMoreApp, this URL goes through getApiUrl, so it follows sandbox mode and the
	 * locale.
	 */
	public InterstitialAd getIntertitialAd() {
		return new InterstitialAd(mActivity, getApiUrl(getBaseUrl(), AD_INTERSITIAL_URL), mAppId);
	}
	
	/**
	 * Every dialog method wraps the caller's listener in one of these; onComplete can receive an
	 * empty Bundle, and receives null from logout.
	 */
	static public interface DialogListener {
		public void onComplete(Bundle values);
		public void onCancel();
		public void onError(DorraraError e);
	}
}
