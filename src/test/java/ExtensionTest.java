/*
 * Robolectric tests of the s3eAndroidDorrara extension running in a loader activity. init() marks
 * the device online and calls Init with fixed keys before each test. The tests then check dialogs,
 * the activity's frame layout, log lines per network tag and the calls a shadow records for
 * MessageBox's native methods. NativeMessageBox.calls is static, so init() clears it first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.dorrara.android.Devices;
import com.dorrara.android.ad.BannerView;
import com.ideaworks3d.marmalade.LoaderActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExtensionTest.NativeMessageBox.class)
public class ExtensionTest {

	/**
	 * Robolectric swaps this class in for MessageBox's native methods, so each native call is
	 * recorded in order instead of reaching engine code.
	 */
	@Implements(className = "MessageBox")
	public static class NativeMessageBox {
		static final List<String> calls = new ArrayList<String>();

		@Implementation
		public static void MessageBoxComplete() {
			calls.add("complete");
		}

		@Implementation
		protected static void native_onButtonPressedCallback(int button) {
			calls.add("pressed " + button);
		}
	}

	private LoaderActivity activity;
	/**
	 * JUnit builds a new test instance per test, so each test gets its own extension and no
	 * extension state carries over.
	 */
	private s3eAndroidDorrara extension = new s3eAndroidDorrara();

	@Before
	public void init() {
		NativeMessageBox.calls.clear();
		activity = Robolectric.buildActivity(LoaderActivity.class).setup().get();
		Devices.online(activity);
		extension.s3eAndroidDorrara_Init("1001", "app-key", "sp-key", "ph-key", "ph-secret", "tj-key", "tj-secret");
	}

	/**
	 * Gathers only the message text of every log entry under one tag, in logged order, so a test
	 * can compare it with a plain list.
	 */
	private List<String> logs(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	/**
	 * Tells the interstitial's WebViewClient that its last URL finished loading, which the tests
	 * treat as the ad page being ready.
	 */
	private void finishAdPage() {
		WebView page = Devices.webView(extension.interstitial);
		shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void initSetsUpDorraraInTaiwaneseAndRegistersTheKeys() {
		assertEquals("zh_TW", activity.getResources().getConfiguration().locale.toString());
		assertEquals(Arrays.asList("install of com.dorrara.android, key sp-key"), logs("SponsorPay"));
		assertEquals(Arrays.asList("install of com.dorrara.android, key ph-key, secret ph-secret"), logs("Playhaven"));
		assertEquals(Arrays.asList("install of com.dorrara.android, key tj-key, secret tj-secret"), logs("Tapjoy"));
		assertEquals("https://api-m.sdk-platform.example/zh_TW/ad/lrec?device=android&game_id=1001&width=mdpi",
				shadowOf(Devices.webView(extension.interstitial)).getLastLoadedUrl());
		// Init already starts loading the interstitial page, but a finished page with no ShowAd
		// call must stay hidden.
		finishAdPage();
		assertFalse(extension.interstitial.isShowing());
	}

	@Test
	public void showAdShowsTheInterstitialOnceItsPageFinishedAndHideAdHidesIt() {
		extension.s3eAndroidDorrara_ShowAd();
		// ShowAd before the page finishes shows nothing yet; finishing the page is what brings it
		// up.
		assertFalse(extension.interstitial.isShowing());
		finishAdPage();
		assertTrue(extension.interstitial.isShowing());
		extension.s3eAndroidDorrara_HideAd();
		assertFalse(extension.interstitial.isShowing());
		extension.s3eAndroidDorrara_ShowAd();
		// With the page already finished, a second ShowAd after HideAd is expected to show at
		// once.
		assertTrue(extension.interstitial.isShowing());
		// With activity checks on, starting an activity that no app handles throws; the client
		// must still return true for a market link.
		shadowOf(activity.getApplication()).checkActivities(true);
		WebView page = Devices.webView(extension.interstitial);
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "market://details?id=x"));
	}

	@Test
	public void nothingShowsOffline() {
		// With the active network cleared, the device counts as offline, so neither ShowAd nor
		// ShowMoreApps may show a dialog, even after the ad page finished.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		finishAdPage();
		extension.s3eAndroidDorrara_ShowAd();
		extension.s3eAndroidDorrara_ShowMoreApps();
		assertFalse(extension.interstitial.isShowing());
		assertFalse(extension.moreApp.isShowing());
	}

	@Test
	public void showMoreAppsShowsTheMoreAppsScreen() {
		extension.s3eAndroidDorrara_ShowMoreApps();
		assertTrue(extension.moreApp.isShowing());
		assertEquals("http://mobile.sdk-platform.example/promo/index?app_id=com.dorrara.android&device=android&lang=zh_TW&publisher=dorrara&platform=googleplay",
				shadowOf(Devices.webView(extension.moreApp)).getLastLoadedUrl());
		shadowOf(activity.getApplication()).checkActivities(true);
		WebView page = Devices.webView(extension.moreApp);
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "market://details?id=x"));
	}

	@Test
	public void paymentDialogAddsTheBannerAtTheBottomAndEnterCodeRemovesIt() {
		extension.s3eAndroidDorrara_ShowPaymentDialog("2002", "");
		assertEquals(1, activity.m_FrameLayout.getChildCount());
		BannerView banner = (BannerView) activity.m_FrameLayout.getChildAt(0);
		assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
		assertEquals("https://api-m.sdk-platform.example/ad/index?device=android&game_id=2002", shadowOf(banner).getLastLoadedUrl());
		shadowOf(banner).getWebViewClient().shouldOverrideUrlLoading(banner, "http://shop.example/item");
		assertEquals("http://shop.example/item", shadowOf(activity).getNextStartedActivity().getDataString());
		shadowOf(activity.getApplication()).checkActivities(true);
		assertTrue(shadowOf(banner).getWebViewClient().shouldOverrideUrlLoading(banner, "market://details?id=x"));
		// Opening the enter-code dialog removes the banner that the payment dialog added, which
		// leaves the frame layout empty.
		extension.s3eAndroidDorrara_ShowEnterCodeDialog("2002", "");
		assertEquals(0, activity.m_FrameLayout.getChildCount());
	}

	@Test
	public void pauseAndResumeReachEachNetwork() {
		extension.s3eAndroidDorrara_OnPause();
		extension.s3eAndroidDorrara_OnResume("game-7");
		for (String network : Arrays.asList("SponsorPay", "Playhaven", "Tapjoy")) {
			// Entry 0 of each tag's log is the install line from init(), so entries 1 and 2 must
			// be the pause and then the resume.
			assertEquals(Arrays.asList("session paused in com.ideaworks3d.marmalade.LoaderActivity",
					"session resumed in com.ideaworks3d.marmalade.LoaderActivity for game-7"),
					logs(network).subList(1, 3));
		}
	}

	@Test
	public void messageBoxReportsYesAndEveryClose() {
		new MessageBox().MessageBox("Quit", "Leave?");
		// The activity ignores focus loss while the box is up, and the flag is reset once the box
		// completes.
		assertTrue(activity.getIgnoreFocusLoss());
		AlertDialog box = (AlertDialog) ShadowDialog.getLatestDialog();
		// Yes reaches the native callback as -1, the value of AlertDialog.BUTTON_POSITIVE, before
		// MessageBoxComplete; idling the main looper first runs any work the click posted.
		box.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("pressed -1", "complete"), NativeMessageBox.calls);
		assertFalse(activity.getIgnoreFocusLoss());

		NativeMessageBox.calls.clear();
		new MessageBox().MessageBox("Quit", "Leave?");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// No sends no button press, only the completion.
		assertEquals(Arrays.asList("complete"), NativeMessageBox.calls);
	}

	@Test
	public void messageBoxShowsNothingWhileTheActivityFinishes() {
		// Once the activity is finishing, MessageBox shows no dialog and leaves the focus flag
		// unset.
		activity.finish();
		new MessageBox().MessageBox("Quit", "Leave?");
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(activity.getIgnoreFocusLoss());
	}
}
