/*
 * Shows a full-screen translucent dialog whose WebView loads the given URL with lang, the package
 * name as app_id, device, platform and publisher as query parameters. A centered ProgressBar sits
 * behind the transparent WebView and is hidden once the page finishes loading. Links tapped in the
 * page open in an external app through ACTION_VIEW, and show() displays the dialog only while a
 * network is available.
 */
package com.dorrara.android.ad;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.dorrara.android.Util;

public class MoreApp extends Dialog{

	private final static String TAG = "MoreApp";

	/**
	 * Values for setPlatForm; PLATFORM_GOOGLEPLAY is the default sent as the platform query
	 * parameter.
	 */
	public final static String PLATFORM_GOOGLEPLAY = "googleplay"; 
	public final static String PLATFORM_TW_MOBILE = "tw_mobile";
	
	private Context mContext;
	private WebView mWebView;
	private ProgressBar mBar;
	private String mPlatform = PLATFORM_GOOGLEPLAY;
	
	@SuppressLint("SetJavaScriptEnabled")
	public MoreApp(Context context, String lang,String url) {
		super(context, android.R.style.Theme_Translucent);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		mContext = context;
		
    	LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
    			
    	RelativeLayout layout = new RelativeLayout(context);
    	layout.setLayoutParams(layoutParams);
    	layout.setPadding(0, 0, 0, 0);
    	
    	LayoutParams barParam = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    	barParam.addRule(RelativeLayout.CENTER_IN_PARENT);
    	mBar = new ProgressBar(context);
    	mBar.setLayoutParams(barParam);
    	// Added before the WebView, so it is drawn beneath it and shows through the transparent
    	// background until loading ends.
    	layout.addView(mBar);
    	
    	
    	LayoutParams param = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
    	mWebView  = new WebView(context);
    	mWebView.setLayoutParams(param);
    	mWebView.getSettings().setJavaScriptEnabled(true);
    	mWebView.setBackgroundColor(Color.TRANSPARENT);
    	mWebView.setScrollBarStyle(android.view.View.SCROLLBARS_OUTSIDE_OVERLAY);
    	mWebView.setWebViewClient(new WebViewClient(){		
			
    		@Override
    		public boolean shouldOverrideUrlLoading(WebView view, String url) {
    			Intent intent = new Intent(Intent.ACTION_VIEW);
    			intent.setData(android.net.Uri.parse(url));
    			try {
    				getContext().startActivity(intent);
    			} catch (ActivityNotFoundException e) {
    				Util.log(TAG, "No app opens " + url);
    			}
    			return true;
    		}
    		
    		@Override
    		public void onPageFinished(WebView view, String url) {
    			super.onPageFinished(view, url);
    			mBar.setVisibility(View.GONE);
    		}
    		
    	});
    	
    	Bundle params = new Bundle();
    	params.putString("lang", lang);
    	params.putString("app_id", context.getPackageName());
    	params.putString("device", "android");
    	params.putString("platform", mPlatform);
    	params.putString("publisher", "dorrara");
    	
    	mWebView.loadUrl(url+"?"+Util.encodeUrl(params));
    	
    	
    	
    	layout.addView(mWebView);
		
		this.setContentView(layout);
	}
	
	public void setPlatForm(String platform){
		mPlatform = platform;
	}

	@Override
	public void show() {
		// While offline, the dialog is not shown and only a debug log line is written.
		if(Util.isOnline(mContext)){
			super.show();
		} else {
			Util.log("DorraraMoreGame", "No Network connection for user");
		}
	}
	
}
