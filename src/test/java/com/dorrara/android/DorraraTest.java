/*
 * Robolectric tests of the Dorrara client against ApiServer. Before each test a fresh activity is
 * made online and a Dorrara is built for game 1001 with APP_KEY and the zh_TW locale. Every
 * listener callback is recorded as a string in heard, and the tests check it with dialogs, saved
 * preferences and what ApiServer receives or answers. Login redirects come from
 * ApiServer.callbackUrl and are fed to the dialog's WebViewClient, as a login page would do.
 */
package com.dorrara.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.webkit.WebView;

import apiserver.ApiServer;
import com.dorrara.android.tool.CloseButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DorraraTest {
	/**
	 * The key the client is built with; a redirect signed with any other key must be refused.
	 */
	static final String APP_KEY = "app-key";

	private Activity activity;
	private Dorrara dorrara;
	private ApiServer server;
	private final List<String> heard = new ArrayList<String>();
	private final Dorrara.DialogListener listener = new Dorrara.DialogListener() {
		public void onComplete(Bundle values) {
			// Completion with no bundle, as from logout, records plain complete; a bundle without
			// a token records complete null.
			heard.add(values == null ? "complete" : "complete " + values.getString(Dorrara.KEY_ACCESS_TOKEN));
		}

		public void onCancel() {
			heard.add("cancel");
		}

		public void onError(DorraraError e) {
			heard.add("error " + e.getErrorType());
		}
	};

	@Before
	public void init() throws Exception {
		server = ApiServer.start();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		Devices.online(activity);
		dorrara = new Dorrara(activity, "1001", APP_KEY, new Locale("zh", "TW"));
	}

	private WebView page() {
		return Devices.webView(ShadowDialog.getLatestDialog());
	}

	/** The URL the dialog opened, its parameters sorted. */
	private String opened() {
		// Expects a query in the URL. Sorting its parameters lets tests compare URLs in whatever
		// order the client adds them, so game_id=1001&dialog_type=feed becomes
		// dialog_type=feed&game_id=1001.
		String[] url = shadowOf(page()).getLastLoadedUrl().split("\\?");
		String[] query = url[1].split("&");
		Arrays.sort(query);
		return url[0] + "?" + String.join("&", query);
	}

	private void redirect(String appKey, JSONObject fields) throws Exception {
		shadowOf(page()).getWebViewClient().shouldOverrideUrlLoading(page(), ApiServer.callbackUrl(appKey, fields));
	}

	private JSONObject login(String userType) throws Exception {
		// Every field a successful login carries; only user_type changes between tests.
		return new JSONObject().put("access_token", "token-1").put("refresh_token", "refresh-1")
				.put("expires_in", "3600").put("player_id", "42").put("user_type", userType).put("sig", "s1");
	}

	@Test
	public void authorizeLogsInThroughTheSignedRedirectAndUploadsTheDevice() throws Exception {
		dorrara.authorize(listener);
		assertEquals("https://api-m.sdk-platform.example/zh_TW/sns/login?game_id=1001", shadowOf(page()).getLastLoadedUrl());
		shadowOf(activity.getApplication()).checkActivities(true);
		// With activity checks on, the login page's client must still swallow a link that no app
		// can open.
		assertTrue(shadowOf(page()).getWebViewClient().shouldOverrideUrlLoading(page(), "market://details?id=x"));
		redirect(APP_KEY, login("2"));
		assertEquals(Arrays.asList("complete token-1"), heard);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(dorrara.isSessionValid());
		assertEquals("42", dorrara.getSharedPref().getString(Dorrara.KEY_PLAYER_ID, null));
		assertEquals("refresh-1", dorrara.getSharedPref().getString(Dorrara.KEY_REFRESH_TOKEN, null));

		Dialog loginDialog = ShadowDialog.getLatestDialog();
		// A second authorize while the session is valid opens no new dialog and completes at once
		// with the same token.
		dorrara.authorize(listener);
		assertSame(loginDialog, ShadowDialog.getLatestDialog());
		assertEquals(Arrays.asList("complete token-1", "complete token-1"), heard);

		Map<String, String> upload;
		// The upload runs on its own thread, and other uploads may be queued ahead of it, so
		// entries are skipped until one carries player 42; a 20 s poll timeout ends the wait with
		// null.
		do {
			upload = server.uploads.poll(20, TimeUnit.SECONDS);
		} while (upload != null && !"42".equals(upload.get("player_id")));
		assertNotNull(upload);
		assertEquals("1001", upload.get("game_id"));
		assertNotNull(upload.get("device_id"));
	}

	@Test
	public void aRedirectUnsignedOrSignedWithAnotherKeyIsAnError() throws Exception {
		dorrara.authorize(listener);
		// A redirect signed with another key, and then a callback with no signature at all, each
		// report invalid_signed_request and leave no session.
		redirect("another-key", login("2"));
		dorrara.authorize(listener);
		shadowOf(page()).getWebViewClient().shouldOverrideUrlLoading(page(), "http://dorrara/callback?user_type=2");
		assertEquals(Arrays.asList("error invalid_signed_request", "error invalid_signed_request"), heard);
		assertFalse(dorrara.isSessionValid());
	}

	@Test
	public void deniedAndFailedLoginsReachTheListener() throws Exception {
		dorrara.authorize(listener);
		// error=access_denied counts as a cancel, error_type is passed on as the error type, and a
		// WebView load failure becomes an error named by its description.
		redirect(APP_KEY, new JSONObject().put("error", "access_denied"));
		dorrara.authorize(listener);
		redirect(APP_KEY, new JSONObject().put("error_type", "OAuthException"));
		dorrara.authorize(listener);
		shadowOf(page()).getWebViewClient().onReceivedError(page(), -2, "host lookup", "https://api-m.sdk-platform.example/");
		assertEquals(Arrays.asList("cancel", "error OAuthException", "error host lookup"), heard);
		assertFalse(dorrara.isSessionValid());
	}

	@Test
	public void theCloseButtonAndBackCancelTheDialog() {
		dorrara.authorize(listener);
		// The close button is found by type in the dialog's view tree, and both it and back cancel
		// the dialog.
		Devices.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), CloseButton.class).performClick();
		dorrara.authorize(listener);
		ShadowDialog.getLatestDialog().onBackPressed();
		assertEquals(Arrays.asList("cancel", "cancel"), heard);
	}

	@Test
	public void noDialogWithoutTheInternetPermission() {
		// With INTERNET denied, authorize shows no dialog; the test checks only that none appears,
		// not what the listener hears.
		shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.INTERNET);
		dorrara.authorize(listener);
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void authorizeCallbackTakesTheLoginOfItsRequestOnly() {
		dorrara.authorize(listener);
		Intent data = new Intent().putExtra("access_token", "token-2").putExtra("expires_in", "3600")
				.putExtra("player_id", "7").putExtra("user_type", "1");
		// A request code other than REQUEST_CODE_AUTHORIZE is ignored, so nothing is heard.
		dorrara.authorizeCallback(99, Activity.RESULT_OK, data);
		assertEquals(Arrays.asList(), heard);
		dorrara.authorizeCallback(Dorrara.REQUEST_CODE_AUTHORIZE, Activity.RESULT_OK, data);
		assertEquals(Arrays.asList("complete token-2"), heard);
		assertTrue(dorrara.isSessionValid());
		assertEquals("7", dorrara.getSharedPref().getString(Dorrara.KEY_PLAYER_ID, null));

		// A canceled result and error login_denied both count as cancel; another error, such as
		// server_down, is reported as an error.
		dorrara.authorizeCallback(Dorrara.REQUEST_CODE_AUTHORIZE, Activity.RESULT_CANCELED, null);
		dorrara.authorizeCallback(Dorrara.REQUEST_CODE_AUTHORIZE, Activity.RESULT_OK, new Intent().putExtra("error", "login_denied"));
		dorrara.authorizeCallback(Dorrara.REQUEST_CODE_AUTHORIZE, Activity.RESULT_OK, new Intent().putExtra("error", "server_down"));
		assertEquals(Arrays.asList("complete token-2", "cancel", "cancel", "error server_down"), heard);
	}

	@Test
	public void aSavedSessionResumesUntilLogout() throws Exception {
		// A second instance on the same activity reads the same saved preferences, so it can
		// resume the login that dorrara makes below.
		Dorrara fresh = new Dorrara(activity, "1001", APP_KEY);
		fresh.resumeSessionIfPossible();
		assertFalse(fresh.isSessionValid());
		assertTrue(fresh.isGuest());

		dorrara.authorize(listener);
		redirect(APP_KEY, login("1"));
		fresh.resumeSessionIfPossible();
		assertTrue(fresh.isSessionValid());
		assertFalse(fresh.isGuest());
		assertEquals("token-1", fresh.getAccessToken());

		fresh.logout(listener);
		assertEquals(Arrays.asList("complete token-1", "complete"), heard);
		assertFalse(fresh.isSessionValid());
		assertTrue(fresh.isGuest());
		assertTrue(fresh.getSharedPref().getAll().isEmpty());
	}

	@Test
	public void settingsTakesTheUserType() throws Exception {
		dorrara.settings(listener);
		assertEquals("https://api-m.sdk-platform.example/zh_TW/account/setting?game_id=1001", shadowOf(page()).getLastLoadedUrl());
		// A settings redirect with only user_type saves that type and ends the guest state; its
		// bundle has no access token, hence complete null.
		redirect(APP_KEY, new JSONObject().put("user_type", "3"));
		assertFalse(dorrara.isGuest());
		assertEquals("3", dorrara.getSharedPref().getString(Dorrara.KEY_USER_TYPE, null));
		assertEquals(Arrays.asList("complete null"), heard);
	}

	@Test
	public void feedAndRequestDialogsSendTheTokenOnlyForAFacebookSession() throws Exception {
		dorrara.feedDialog(new Bundle(), listener);
		assertEquals("https://api-m.sdk-platform.example/zh_TW/sns/dialogOnly?dialog_type=feed&game_id=1001", opened());

		dorrara.authorize(listener);
		redirect(APP_KEY, login("1"));
		dorrara.appRequestsDialog(new Bundle(), listener);
		assertEquals("https://api-m.sdk-platform.example/zh_TW/sns/dialogOnly?dialog_type=apprequests&game_id=1001", opened());

		dorrara.setUserType(null);
		dorrara.feedDialog(new Bundle(), listener);
		assertEquals("https://api-m.sdk-platform.example/zh_TW/sns/dialogOnly?dialog_type=feed&game_id=1001", opened());
		dorrara.appRequestsDialog(new Bundle(), listener);
		assertEquals("https://api-m.sdk-platform.example/zh_TW/sns/dialogOnly?dialog_type=apprequests&game_id=1001", opened());

		// Only after setUserType(USER_TYPE_FB) do dialogs go to the dialog page with access_token;
		// user type 1 from the login and a null type both kept dialogOnly.
		dorrara.setUserType(Dorrara.USER_TYPE_FB);
		dorrara.appRequestsDialog(new Bundle(), listener);
		assertEquals("https://api-m.sdk-platform.example/zh_TW/sns/dialog?access_token=token-1&dialog_type=apprequests&game_id=1001", opened());
		redirect(APP_KEY, new JSONObject().put("request", "r1"));
		assertEquals(Arrays.asList("complete token-1", "complete null"), heard);
	}

	@Test
	public void requestsCarryTheBaseParamsAndLocaleToTheChosenHost() throws Exception {
		// The echoed request shows that request adds game_id and access_token and puts the locale
		// before the path, giving zh_TW/sns/me.
		dorrara.setAccessToken("token-3");
		JSONObject me = new JSONObject(dorrara.request(Dorrara.PROFILE_URL)).getJSONObject("result");
		assertEquals("GET", me.getString("method"));
		assertEquals("zh_TW/sns/me", me.getString("path"));
		assertEquals("1001", me.getString("game_id"));
		assertEquals("token-3", me.getString("access_token"));

		Bundle params = new Bundle();
		params.putString("message", "hi & bye");
		// The caller's game_id of 9 is replaced by the instance's 1001, and sandbox mode sends the
		// request to the devel host.
		params.putString("game_id", "9");
		dorrara.setSandBox(true);
		try {
			JSONObject feed = new JSONObject(dorrara.request(Dorrara.BACKENDFEED_URL, params, Util.Method.post)).getJSONObject("result");
			assertEquals("POST", feed.getString("method"));
			assertEquals("devel-api-m.sdk-platform.example", feed.getString("host"));
			assertEquals("hi & bye", feed.getString("message"));
			assertEquals("1001", feed.getString("game_id"));
		} finally {
			dorrara.setSandBox(false);
		}

		try {
			dorrara.request("sns/unknown");
			fail();
		} catch (HttpException e) {
			// An unknown path answers 404, which request throws as an HttpException with the
			// status in its message.
			assertEquals("Request error:404", e.getMessage());
		}
	}

	@Test
	public void refreshTokenReturnsTheNewTokenAndExpiry() throws Exception {
		Bundle values = dorrara.refreshToken("refresh-9");
		// KEY_EXPIRES is an absolute time in ms. For a 3600 s lifetime it lies just under now +
		// 3,600,000, and the 10 s margin covers the time the call takes.
		assertTrue(values.getString(Dorrara.KEY_ACCESS_TOKEN).startsWith("refresh-9."));
		assertEquals(values.getString(Dorrara.KEY_ACCESS_TOKEN), dorrara.getAccessToken());
		long lifetime = values.getLong(Dorrara.KEY_EXPIRES) - System.currentTimeMillis();
		assertTrue(lifetime > 3590 * 1000L && lifetime <= 3600 * 1000L);
	}

	@Test
	public void localeSetsTheResourcesAndTheApiUrls() {
		assertEquals(new Locale("zh", "TW"), activity.getResources().getConfiguration().locale);
		// getApiUrl puts the locale between the base URL and the path, giving BASE_URL +
		// zh_TW/sns/me.
		assertEquals(Dorrara.BASE_URL + "zh_TW/sns/me", dorrara.getApiUrl(Dorrara.BASE_URL, Dorrara.PROFILE_URL));
		Locale before = Locale.getDefault();
		try {
			// Sets both the JVM default locale and the base context's resources. The default is
			// restored in finally because it is process-wide and would otherwise leak into other
			// tests.
			Dorrara.onConfigurationChanged(new Configuration(), activity, Locale.JAPAN);
			assertEquals(Locale.JAPAN, Locale.getDefault());
			assertEquals(Locale.JAPAN, activity.getBaseContext().getResources().getConfiguration().locale);
		} finally {
			Locale.setDefault(before);
		}
	}
}
