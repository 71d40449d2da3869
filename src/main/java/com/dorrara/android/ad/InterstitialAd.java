/*
 * Shows an ad page in a translucent, title-less dialog. The constructor loads the ad URL into a
 * square WebView with a close button over its top-left corner. The flags mIsAdLoadFinish (set on
 * load), mAutoShow (true by default) and mShowing (set by showAd) decide when it appears; with
 * auto-show off, the ad shows on whichever comes last of page load and showAd(true). Every show
 * goes through the overridden show(), which only logs while offline.
 */
package com.dorrara.android.ad;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.dorrara.android.Util;
import com.dorrara.android.tool.CloseButton;

@SuppressLint("SetJavaScriptEnabled")
public class InterstitialAd extends Dialog{

	private final static String TAG = "InterstitialAD";
	WebView mWebView;
	private int mSize;
	private boolean mAutoShow = true;
	private boolean mShowing = false;
	private boolean mIsAdLoadFinish = false;
	private Context mContext;
	
	@SuppressLint("SetJavaScriptEnabled")
	public InterstitialAd(Context context, String url, String gameID){
		super(context, android.R.style.Theme_Translucent);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		Display display = getWindow().getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		
		mContext = context;
		String width;
		// Maps density to the width query value: up to 160 dpi is mdpi, up to 240 is hdpi and
		// anything higher is xhdpi, so a 320 dpi screen requests xhdpi.
		if(outMetrics.densityDpi <= 160){
			width = "mdpi";
		} else if (outMetrics.densityDpi <= 240){
			width = "hdpi";
		}else{
			width = "xhdpi";
		}
		
		Bundle params = new Bundle();
		params.putString("game_id", gameID);
		params.putString("device", "android");
		params.putString("width", width);
		
    	url = url+"?"+Util.encodeUrl(params);
    	int sizeDp = 250;
    	float density = context.getResources().getDisplayMetrics().density;
    	// 250 dp in pixels, so 500 px at density 2.0; the WebView is a square of this size,
    	// centered in the layout.
    	int size = (int)(sizeDp * density);
    	LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    	
    	RelativeLayout layout = new RelativeLayout(context);
    	layout.setLayoutParams(layoutParams);
    	layout.setPadding(0, 0, 0, 0);
    	
    	LayoutParams param = new LayoutParams(size, size);
    	param.addRule(RelativeLayout.CENTER_HORIZONTAL);
    	param.addRule(RelativeLayout.CENTER_VERTICAL);
    	mWebView  = new WebView(context);
    	// The id lets the close button's ALIGN_TOP and ALIGN_LEFT rules refer to the WebView.
    	mWebView.setId(1234);
    	mWebView.setLayoutParams(param);
    	mWebView.getSettings().setJavaScriptEnabled(true);
    	mWebView.setVerticalScrollBarEnabled(false);
    	mWebView.setHorizontalScrollBarEnabled(false);
    	mWebView.setBackgroundColor(Color.WHITE);
    	mWebView.setWebViewClient(new MyWebViewClient());
    	mWebView.loadUrl(url);
    	
    	layout.addView(mWebView);
    	
    	//設定關閉按鈕
    	CloseButton btn = new CloseButton(context);
    	// The cast requires CloseButton to carry RelativeLayout.LayoutParams. Negative top and
    	// left margins then shift it up and left so it straddles the WebView's corner.
    	LayoutParams btn_param = (LayoutParams) btn.getLayoutParams();
    	btn_param.setMargins(btn.dp2px(-15), btn.dp2px(-15), 0, 0);
    	btn_param.addRule(RelativeLayout.ALIGN_TOP, mWebView.getId());
    	btn_param.addRule(RelativeLayout.ALIGN_LEFT, mWebView.getId());
    	btn.setLayoutParams(btn_param);
    	btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mWebView.stopLoading();
				dismiss();
				
			}
		});
    	layout.addView(btn);
    	
    	
		this.setContentView(layout);
		
	}
	
	
	/**
	 * With false, the loaded ad stays hidden until showAd(true) is called.
	 */
	public void setAuthShow(boolean isAuto){
		mAutoShow = isAuto;
	}
	
	/**
	 * Records the request in mShowing, so a show asked for before the page loads happens in
	 * onPageFinished. False hides the dialog without dismissing it.
	 */
	public void showAd(boolean isShow){
		mShowing = isShow;
		
		if(isShow){
			if(mIsAdLoadFinish){
				show();
			}
		} else {
			hide();
		}
	}
	
	class MyWebViewClient extends WebViewClient{
		
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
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
			mIsAdLoadFinish = true;
			// Shows automatically when mAutoShow is true (the default) or when showAd(true) came
			// before the load finished.
			if(mAutoShow || mShowing){
				show();
			}
		}
        
	}
	
	@Override
	public void show() {
		if(Util.isOnline(mContext)){
			super.show();
		} else {
			Util.log("DorraraInterstitialAd", "No Network connection for user");
		}
	}


}
