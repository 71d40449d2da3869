/*
 * A WebView with JavaScript on and no scroll bars that loads the banner page for the id given to
 * setGameId when loadAd() runs. Any URL the page asks to load is handed to an outside activity
 * instead of loading in the view.
 */
package com.dorrara.android.ad;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorrara.android.Dorrara;
import com.dorrara.android.Util;

/**
 * A banner ad: the ad page of one game id; a tapped link opens in an outside app.
 */
public class BannerView extends WebView {
	
	private String mGameId;
	
	@SuppressLint("SetJavaScriptEnabled")
	public BannerView(Context context) {
		super(context);
		getSettings().setJavaScriptEnabled(true);
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
		setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				try {
					getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException e) {
					Util.log("BannerView", "No app opens " + url);
				}
				// Returning true keeps the banner on its ad page, even when no app could take the
				// link.
				return true;
			}
		});
	}
	
	public void setGameId(String gameId) {
		mGameId = gameId;
	}
	
	public void loadAd() {
		Bundle params = new Bundle();
		params.putString("game_id", mGameId);
		params.putString("device", "android");
		// Call setGameId first: a null id still goes out, and encodeUrl turns it into an empty
		// game_id value.
		loadUrl(Dorrara.getBaseUrl() + Dorrara.AD_BANNER_URL + "?" + Util.encodeUrl(params));
	}
}
