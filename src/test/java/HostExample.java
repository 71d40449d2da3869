/*
 * Runs as one Robolectric test that prints a transcript instead of asserting. After each extension
 * or library call, screen() lists every shown dialog still showing and every child of the
 * activity's frame layout, giving each WebView's last loaded URL. ApiServer is started before the
 * activity, and its uploads queue is read at the end for the device upload that the login set off.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import apiserver.ApiServer;
import com.dorrara.android.Devices;
import com.dorrara.android.Dorrara;
import com.dorrara.android.DorraraError;
import com.ideaworks3d.marmalade.LoaderActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does the Marmalade engine's part. It starts the loader, calls the extension as a
 * game's native code does and prints what the screen holds after each call; then it plays an app
 * that uses the library: a login, an API call, a token refresh and a logout.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostExample.NativeMessageBox.class)
public class HostExample {

	/** MessageBox's native methods, which the engine supplies. */
	@Implements(className = "MessageBox")
	public static class NativeMessageBox {
		/**
		 * These print instead of recording, so the native side of the MessageBox run appears
		 * inline in the transcript.
		 */
		@Implementation
		public static void MessageBoxComplete() {
			System.out.println("  native: MessageBoxComplete");
		}

		@Implementation
		protected static void native_onButtonPressedCallback(int button) {
			System.out.println("  native: button pressed " + button);
		}
	}

	private LoaderActivity activity;

	@Test
	public void run() throws Exception {
		ApiServer.start();
		activity = Robolectric.buildActivity(LoaderActivity.class).setup().get();
		// Sending log output to standard out puts the library's and the trackers' log lines in the
		// same transcript.
		ShadowLog.stream = System.out;
		Devices.online(activity);

		s3eAndroidDorrara extension = new s3eAndroidDorrara();
		extension.s3eAndroidDorrara_Init("1001", "example-app-key", "sp-key", "ph-key", "ph-secret", "tj-key", "tj-secret");
		screen("s3eAndroidDorrara_Init");
		extension.s3eAndroidDorrara_ShowAd();
		screen("s3eAndroidDorrara_ShowAd (the ad page is still loading)");
		WebView ad = Devices.webView(extension.interstitial);
		// The ad stays hidden until its WebViewClient hears that the page finished, and this call
		// plays that event.
		shadowOf(ad).getWebViewClient().onPageFinished(ad, shadowOf(ad).getLastLoadedUrl());
		screen("the ad page finished loading");
		extension.s3eAndroidDorrara_HideAd();
		screen("s3eAndroidDorrara_HideAd");
		extension.s3eAndroidDorrara_ShowMoreApps();
		screen("s3eAndroidDorrara_ShowMoreApps");
		// Dismissed directly so that its dialog drops out of the next screen() listings.
		extension.moreApp.dismiss();
		extension.s3eAndroidDorrara_ShowPaymentDialog("2002", "");
		screen("s3eAndroidDorrara_ShowPaymentDialog(2002)");
		extension.s3eAndroidDorrara_ShowEnterCodeDialog("2002", "");
		screen("s3eAndroidDorrara_ShowEnterCodeDialog");
		System.out.println("== s3eAndroidDorrara_OnPause");
		extension.s3eAndroidDorrara_OnPause();
		System.out.println("== s3eAndroidDorrara_OnResume(example-game)");
		extension.s3eAndroidDorrara_OnResume("example-game");

		new MessageBox().MessageBox("Quit", "Leave the game?");
		screen("MessageBox(Quit, Leave the game?)");
		System.out.println("   ignore focus loss: " + activity.getIgnoreFocusLoss());
		AlertDialog box = (AlertDialog) ShadowDialog.getLatestDialog();
		box.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs whatever the click posted to the main looper, so the native calls print before the
		// next listing.
		shadowOf(Looper.getMainLooper()).idle();
		screen("YES pressed");
		System.out.println("   ignore focus loss: " + activity.getIgnoreFocusLoss());

		// Reuses the Dorrara instance that the extension built in Init, so the login uses the same
		// game id and app key.
		Dorrara dorrara = extension.mDorrara;
		dorrara.authorize(new Printer("authorize"));
		screen("authorize");
		WebView login = Devices.webView(ShadowDialog.getLatestDialog());
		// The fields of a login redirect; ApiServer.callbackUrl signs them with the app key, and a
		// redirect signed with another key is refused.
		JSONObject fields = new JSONObject().put("access_token", "token-1").put("refresh_token", "refresh-1")
				.put("expires_in", "3600").put("player_id", "42").put("user_type", "2").put("sig", "s");
		System.out.println("== the login page redirects with a signed request");
		shadowOf(login).getWebViewClient().shouldOverrideUrlLoading(login, ApiServer.callbackUrl("example-app-key", fields));
		screen("after the redirect");
		System.out.println("== request(sns/me): " + dorrara.request(Dorrara.PROFILE_URL));
		System.out.println("== refreshToken(refresh-1): " + dorrara.refreshToken("refresh-1"));
		// Logout ends the session, so the next line prints false.
		dorrara.logout(new Printer("logout"));
		System.out.println("   session valid: " + dorrara.isSessionValid());
		System.out.println("== device upload the server received: " + ApiServer.start().uploads.take());
	}

	private void screen(String call) {
		System.out.println("== " + call);
		// getShownDialogs still holds dismissed dialogs, so only those still showing are printed.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				WebView web = Devices.webView(dialog);
				// A dialog without a WebView prints only its class name.
				System.out.println("   dialog showing: " + dialog.getClass().getSimpleName()
						+ (web == null ? "" : " loading " + shadowOf(web).getLastLoadedUrl()));
			}
		}
		for (int i = 0; i < activity.m_FrameLayout.getChildCount(); i++) {
			View child = activity.m_FrameLayout.getChildAt(i);
			System.out.println("   in m_FrameLayout: " + child.getClass().getSimpleName()
					+ (child instanceof WebView ? " loading " + shadowOf((WebView) child).getLastLoadedUrl() : ""));
		}
	}

	/**
	 * Prints each outcome with the name of the call it was given, so the transcript tells which
	 * call ended and how.
	 */
	private static class Printer implements Dorrara.DialogListener {
		private final String call;

		Printer(String call) {
			this.call = call;
		}

		public void onComplete(Bundle values) {
			System.out.println("   " + call + " completed: " + values);
		}

		public void onCancel() {
			System.out.println("   " + call + " canceled");
		}

		public void onError(DorraraError e) {
			System.out.println("   " + call + " failed: " + e.getErrorType());
		}
	}
}
