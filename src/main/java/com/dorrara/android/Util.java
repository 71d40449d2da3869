/*
 * Static helpers used by the ad dialogs and by API callers: query-string encoding and decoding of
 * Bundles, MD5 and HMAC-SHA256 hashing, an HTTP GET/POST helper, debug logging, a connectivity
 * check and a device identifier lookup. encodeUrl builds the query strings that openUrl and the
 * dialogs append after "?", and decodeUrl backs parseUrl. The only shared state is the DEBUG flag
 * set by setDebug, which gates every call to log, including the request and response logging
 * inside openUrl.
 */
package com.dorrara.android;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;

/**
 * Utility class
 *
 */
public final class Util {
	
	/**
	 * Chooses how openUrl sends params: get appends them as a query string, and any other value
	 * sends them as a UTF-8 form body.
	 */
	public static enum Method{
		get,post
	}
	private final static String HASH_KEY = "";
	
	/**
	 * Read only by log; it is false until setDebug(true) is called, so nothing is written to
	 * logcat by default.
	 */
	private static boolean DEBUG = false;
	
	public static void setDebug(Boolean debug){
		DEBUG = debug;
	}
	
	/**
	 * URL encode
	 * @param parameters
	 * @return
	 */
	public static final String encodeUrl(Bundle parameters){
		if(parameters == null){
			return "";
		}
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for(String key : parameters.keySet()){
			if(first){
				first = false;
			} else {
				sb.append("&");
			}
			
			String value = parameters.getString(key);
			if(value == null){
				value = "";
			}
			sb.append(URLEncoder.encode(key) + "=" + URLEncoder.encode(value));
		}
		return sb.toString();
	}
	
	/**
	 * URL decode
	 * @param url
	 * @return
	 */
	public static final Bundle decodeUrl(String url){
		Bundle params = new Bundle();
		if(url != null){
			String pairs[] = url.split("&");
			for(String s:pairs){
				String pair[] = s.split("=",2);
				if(pair.length == 2){
					params.putString(URLDecoder.decode(pair[0]), URLDecoder.decode(pair[1]));
				}
			}
			return params;
		}
		return params;
	}
	
	/**
	 * parse URL to Bundle
	 * @param url
	 * @return
	 */
	public static Bundle parseUrl(String url){
		// Swapping "rrconnect" for "http" lets java.net.URL parse the link.
		String s = url.replace("rrconnect","http");
		try {
			URL u = new URL(s);
			Bundle b = decodeUrl(u.getQuery());
			// Fragment pairs are merged after query pairs, so a key present in both keeps the
			// fragment's value.
			b.putAll(decodeUrl(u.getRef()));
			return b;
		} catch (MalformedURLException e) {
			return new Bundle();
		}
	}
	
	/**
	 * To create a md5 signature for you API call
	 * @param params
	 * @param secretKey
	 * @return
	 */
	public static String sig(Bundle params,String secretKey){
		StringBuilder builder = new StringBuilder();
		for(String key:params.keySet()){
			builder.append(key+"="+params.getString(key));
		}
		return md5(builder.toString()+secretKey);
	}
	
	/**
	 * To create a md5 code for string
	 * @param str String to create the MD5
	 * */
	public static String md5(String str){
	    MessageDigest md;
	    try {
	        md = MessageDigest.getInstance("MD5");
	        md.update(str.getBytes());
	        byte[] messageDigest = md.digest();
	        StringBuffer hexString = new StringBuffer();
	        for (int i=0; i<messageDigest.length; i++) {
	            // OR-ing 0x100 forces three hex digits and substring(1,3) keeps the last two, so
	            // each byte keeps a leading zero: 0x0A becomes "10a", then "0a".
	            hexString.append(Integer.toHexString(0xFF & messageDigest[i]|0x100).substring(1,3));
	        }
	        return hexString.toString();
	    } catch (NoSuchAlgorithmException e1) {
	    	e1.printStackTrace();
	    }
	    // Reached only when MD5 is unavailable, so callers of md5 and sig get null.
	    return null;
	}
	
	
	public static void clearCookies(Context context) {
	    CookieSyncManager.createInstance(context);
	    CookieManager cookieManager = CookieManager.getInstance();
	    cookieManager.removeAllCookie();
	}
	
	/**
	 * Uses 30-second connect and read timeouts. A 200 response with an empty body returns null,
	 * and any other status throws HttpException carrying the code. A post needs non-null params; a
	 * get with null params requests a URL ending in "?".
	 */
	public static final String openUrl(String url, Method method, Bundle params) throws ClientProtocolException, IOException, HttpException {
		HttpClient client = new DefaultHttpClient();
		
		HttpConnectionParams.setConnectionTimeout(client.getParams(), 30*1000);
		HttpConnectionParams.setSoTimeout(client.getParams(), 30*1000);
		HttpResponse response;
		
		if(method != Method.get){
			ArrayList<BasicNameValuePair> data = new ArrayList<BasicNameValuePair>();
			for(String key: params.keySet()){
				data.add(new BasicNameValuePair(key, params.getString(key)));
			}
			HttpPost post = new HttpPost(url);
			post.setEntity(new UrlEncodedFormEntity(data, "UTF-8"));
			response = client.execute(post);
			
		} else {
			url = url + "?" + encodeUrl(params);
			HttpGet get = new HttpGet(url);
			response = client.execute(get);
		}
		log("openurl", url);
		log("openurl", ""+ params);
		String response_str = null;
		if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
			
			InputStream in = response.getEntity().getContent();
			InputStreamReader  isr = new InputStreamReader(in);
			char buf[] = new char[512];
			int l;
			StringBuilder builder = new StringBuilder();
			// Reads in 512-char chunks with the platform default charset until the end of the
			// stream.
			while((l = isr.read(buf)) != -1){
				builder.append(buf, 0, l);
			}
			isr.close();
			in.close();
			if(builder.length() > 0 ){
				response_str = builder.toString();
			}
			log("openUrl", response_str);
		} else {
			log("openurl", "Request error\nurl: " + url);
			throw new HttpException("Request error:" + response.getStatusLine().getStatusCode());
		}
		return response_str;
	}
	
	public static final void log(String tag, String str) {
		if (DEBUG) {
			// Log.d fails on a null message, so null is logged as the text {null}.
			Log.d(tag, str == null ? "{null}" : str);
		}
	}
	
	/**
	 * Returns the raw HMAC-SHA256 bytes of baseString under key, both converted with the platform
	 * default charset, or null if the algorithm or key is rejected.
	 */
	public static final byte[] hashHmac(String key, String baseString) {
		byte[] result = null;
		try {
			// get an HmacSHA256 key from the raw key bytes
			String algo = "HmacSHA256";
			Mac mac = Mac.getInstance(algo);
			SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(), algo);
			
			mac.init(signingKey);
			
			result = mac.doFinal(baseString.getBytes());
		} catch (NoSuchAlgorithmException ex) {
			Log.w("hash hmac", ex.getMessage());
		} catch (InvalidKeyException ex) {
			Log.w("hash hmac", ex.getMessage());
		}
		return result;
	}
	
	/**
	 * A network that is still connecting counts as online; with no active network the result is
	 * false.
	 */
	public static boolean isOnline(Context ctx) {
	    ConnectivityManager cm =
	        (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isConnectedOrConnecting()) {
	        return true;
	    }
	    return false;
	}
	
	/**
	 * Returns the telephony device ID when READ_PHONE_STATE is granted and the ID is non-null.
	 * Otherwise it falls back to the Wi-Fi MAC address if ACCESS_WIFI_STATE is granted, and with
	 * neither it returns null.
	 */
	public static String getIMEI(Context act){
		String rStr = null;
		if(act.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED){
			TelephonyManager telephonyManager =(TelephonyManager) act.getSystemService(Context.TELEPHONY_SERVICE);
			if(telephonyManager.getDeviceId() != null){
				rStr = telephonyManager.getDeviceId().toString();
			}
		}else{
			log("TAG","No read phone status permission");
		}
		if(rStr == null && act.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED){
			WifiManager wifiMan = (WifiManager)act.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInf = wifiMan.getConnectionInfo();
			rStr = wifiInf.getMacAddress();
		}else{
			log("TAG","No access wifi state permission");
		}
		return rStr;
	}
	
}
