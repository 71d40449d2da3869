/*
 * Robolectric tests of Util's static helpers on the test application: URL encoding and callback
 * parsing, hashes and signatures, the online check, the device id fallbacks and cookie clearing.
 */
package com.dorrara.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.webkit.CookieManager;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void urlCodingRoundTripsAndParsesCallbacks() {
		Bundle params = new Bundle();
		params.putString("msg", "a&b=c d");
		// A null value encodes as an empty one, so decoding yields "" rather than null;
		// encodeUrl(null) gives an empty string.
		params.putString("empty", null);
		Bundle decoded = Util.decodeUrl(Util.encodeUrl(params));
		assertEquals("a&b=c d", decoded.getString("msg"));
		assertEquals("", decoded.getString("empty"));
		assertEquals("", Util.encodeUrl(null));
		// A pair with no = sign is dropped when decoding, so only x survives.
		assertEquals(Collections.singleton("x"), Util.decodeUrl("novalue&x=1").keySet());

		// parseUrl reads the fragment as well as the query and decodes values, so x%3Dy becomes
		// x=y; a string with neither yields an empty bundle.
		Bundle parsed = Util.parseUrl("rrconnect://cb/done#a=1&b=x%3Dy");
		assertEquals("1", parsed.getString("a"));
		assertEquals("x=y", parsed.getString("b"));
		Bundle both = Util.parseUrl("http://dorrara/callback?a=1#b=2");
		assertEquals("1", both.getString("a"));
		assertEquals("2", both.getString("b"));
		assertTrue(Util.parseUrl("no url").isEmpty());
	}

	@Test
	public void signaturesAndHashes() {
		assertEquals("0cc175b9c0f1b6a831c399e269772661", Util.md5("a"));
		Bundle params = new Bundle();
		params.putString("id", "7");
		// For a single pair, sig hashes key=value followed by the secret, so id=7 with secret
		// gives md5 of id=7secret.
		assertEquals(Util.md5("id=7secret"), Util.sig(params, "secret"));
		StringBuilder hex = new StringBuilder();
		// hashHmac returns raw bytes, which are formatted as two hex digits each before the
		// comparison.
		for (byte b : Util.hashHmac("Jefe", "what do ya want for nothing?")) {
			hex.append(String.format("%02x", b));
		}
		assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843", hex.toString());
	}

	@Test
	public void onlineWhileConnectedOrConnecting() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A network that is still connecting already counts as online, and no active network
		// counts as offline.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTING));
		assertTrue(Util.isOnline(app));
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(Util.isOnline(app));
	}

	@Test
	public void deviceIdFromThePhoneElseTheWifiAddress() {
		// With neither permission there is no id. ACCESS_WIFI_STATE gives a lower-case MAC
		// address, and READ_PHONE_STATE switches to the telephony device id, which wins over the
		// MAC.
		assertNull(Util.getIMEI(app));
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE);
		String mac = Util.getIMEI(app);
		assertTrue(mac.matches("([0-9a-f]{2}:){5}[0-9a-f]{2}"));
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		assertEquals("356938035643809", Util.getIMEI(app));
	}

	@Test
	public void clearCookiesRemovesThem() {
		CookieManager.getInstance().setCookie("https://api-m.sdk-platform.example/", "session=1");
		Util.clearCookies(app);
		assertFalse(CookieManager.getInstance().hasCookies());
	}
}
