/*
 * Full-screen translucent dialog that hosts a WebView on a given URL and turns a special callback
 * URL into listener results. onCreate stacks a dimmed background, the padded WebView, a progress
 * bar and a close button in one FrameLayout; the web view and close button stay hidden until a
 * page finishes loading. DialogWebViewClient intercepts navigation: callback URLs go through
 * parseCallbackUrl, which checks an HMAC signature made with the app key before copying the JSON
 * payload out for the listener. The back key and close button set a flag so that dismiss also
 * reports onCancel.
 */
package com.dorrara.android;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.dorrara.android.tool.CloseButton;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class MDialog extends Dialog {

	/**
	 * Shared match-parent parameters, applied to the web view so it fills its padded container.
	 */
	static final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

	/**
	 * URLs containing this text, like those containing "dorrara", are loaded inside the web view
	 * instead of being sent to another app.
	 */
	static final String DISPLAY_STRING = "touch";
	static final int PADDING = 2;
	static final int MARGIN = 4;
	private String TAG = "DorraraDialog";

	private String mUrl;
	private String mAppKey;
	private Dorrara.DialogListener mListener;
	private ProgressBar mProgressBar;
	private WebView mWebView;
	private FrameLayout mContent;
	private CloseButton mCrossImage;
	private Context mContext;
	private boolean mShowAlert = true;
	/**
	 * When true, dismiss calls the listener's onCancel; only the back key and the close button set
	 * it, so callback and error paths report once, directly.
	 */
	private boolean mRunCancelCallback = false;

	public MDialog(Context context, String appKey, String url, boolean showAlert, Dorrara.DialogListener listener) {
		// The translucent theme lets the half-transparent background below show the screen behind
		// the dialog.
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		mContext = context;
		mUrl = url;
		mListener = listener;
		mShowAlert = showAlert;
		mAppKey = appKey;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // set progress bar
        FrameLayout.LayoutParams bar_param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        mProgressBar = new ProgressBar(getContext());
        mProgressBar.setLayoutParams(bar_param);
		// Called before addContentView, since Android rejects window feature requests once content
		// has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		mContent = new FrameLayout(getContext());

		// background color
		View bg = new View(mContext);
		// Alpha 128 of 255 gives roughly half-transparent black.
		bg.setBackgroundColor(Color.argb(128, 0, 0, 0));
		mContent.addView(bg, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// webview
		createCrossImage();
		// 15 dp converted to pixels for the current screen and used as the web view container's
		// padding on every side.
		int crossWidth = mCrossImage.dp2px(15);

		// Children are added in drawing order: background, web view container, progress bar, then
		// close button on top.
		setUpWebView(crossWidth);

        // add progress bar
        mContent.addView(mProgressBar);
		
		// add close, place above progress bar
		mContent.addView(mCrossImage);

		addContentView(mContent, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Below API level 5 the dialog has no back-key dispatch to onBackPressed, so the first
		// back press is routed there by hand; the key still goes to super.
		if (Integer.parseInt(Build.VERSION.SDK) < 5 && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			onBackPressed();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed(){
		setRunCancelCallBack(true);
		dismiss();
	}

	public void dismiss() {
		super.dismiss();
		if( mRunCancelCallback ) {
			mListener.onCancel();
		}
	}

	public void setShowAlert( boolean res) {
		mShowAlert = res;
	}

	public void setRunCancelCallBack( boolean res) {
		mRunCancelCallback = res;
	}

	private void createCrossImage() {
		mCrossImage = new CloseButton(mContext);
		// When the close button is clicked, close the dialog
		mCrossImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setRunCancelCallBack(true);
				dismiss();
			}
		});
		// Made visible by onPageFinished, so the user cannot close the dialog before the first
		// page ends loading.
		mCrossImage.setVisibility(View.INVISIBLE);
	}

	private void setUpWebView(int margin) {
		LinearLayout webViewContainer = new LinearLayout(getContext());
		mWebView = new WebView(getContext());

		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setWebViewClient(new DialogWebViewClient());

		mWebView.getSettings().setJavaScriptEnabled(true);
		// Loading starts during onCreate, before the view is attached; the view stays invisible
		// until onPageFinished.
		mWebView.loadUrl(mUrl);
		Util.log(TAG, "url : " + mUrl);

		mWebView.setLayoutParams(FILL);
		mWebView.setVisibility(View.INVISIBLE);

		webViewContainer.setPadding(margin, margin, margin, margin);
		webViewContainer.addView(mWebView);

		mContent.addView(webViewContainer);
	}

	private class DialogWebViewClient extends WebViewClient {

		/**
		 * Set once a callback URL has been handled, so onReceivedError does not handle the same
		 * callback a second time.
		 */
		private boolean overrided = false;

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Util.log("Dorrara-WebView", "Webview overriding URL: " + url);
			boolean flag = false;
			if (url.startsWith("http://dorrara/callback")) {
				overrided = true;
				Bundle values = parseCallbackUrl(url);
				Util.log(TAG, "" + values);

				String action = values.getString("action");

				String redirect_url = values.getString("redirect_url");
				// Only present when the signature verified, since parseCallbackUrl keeps nothing
				// but its error otherwise. Here the dialog stays open, cookies are cleared and
				// redirect_url is loaded, with no listener call.
				if (action != null && action.equals("clear_cookie")) {
					Util.clearCookies(mContext);
					view.loadUrl(redirect_url);
					return true;
				}

				// A failed verification leaves "error" as invalid_signed_request, which reaches
				// onError below.
				String error = values.getString("error");
				if (error == null) {
					error = values.getString("error_type");
				}

				// No error key means a verified payload, and every payload field except algorithm
				// goes to onComplete.
				if (error == null) {
					mListener.onComplete(values);
				} else if (error.equals("access_denied")
						|| error.equals("OAuthAccessDeniedException")) {
					Util.log(TAG, "oncancel?");
					mListener.onCancel();
				} else {
					Util.log(TAG, "onerror?");
					mListener.onError(new DorraraError(error));
				}
				// mRunCancelCallback is not set here, so this dismiss adds no onCancel to the
				// result just reported.
				setShowAlert(false);
				dismiss(); 

				flag = true;

			} else if (url.contains("dorrara")) {
				flag = false;

			} else if (url.contains(DISPLAY_STRING)) {
				flag = false;

			} else {
				try {
					// Any scheme or host not matched above is offered to the system as a view
					// intent.
					getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException e) {
					Util.log(TAG, "No app opens " + url);
				}
				flag = true;
			}
			return flag;
		}


		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Util.log("Dorrara-WebView", "Webview error URL: " + failingUrl);
			// Load errors on ordinary pages report onError and close. A failed callback URL is
			// instead routed once through shouldOverrideUrlLoading, unless it was already handled
			// there.
			if (!failingUrl.startsWith("http://dorrara/callback")) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				mListener.onError(new DorraraError(description, failingUrl, errorCode));
				setShowAlert(false);
				dismiss();
			} else {
				if (!overrided) {
					shouldOverrideUrlLoading(view, failingUrl);
					overrided = true;
				}
			}

		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Util.log("Dorrara-WebView", "Webview loading URL: " + url);
			// Shown again at the start of every page, including redirects inside the dialog.
			mProgressBar.setVisibility(View.VISIBLE);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			mProgressBar.setVisibility(View.GONE);
			// Only the frame's own color is cleared; the half-transparent background view added in
			// onCreate stays.
			mContent.setBackgroundColor(Color.TRANSPARENT);
			mWebView.setVisibility(View.VISIBLE);
			mCrossImage.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Expects signed_request as "signature.payload". The signature must equal the URL-safe Base64
	 * HMAC of the payload text keyed by the app key. The returned bundle holds either just the
	 * preset error, or the payload's keys as strings.
	 */
	private Bundle parseCallbackUrl(String url) {
		Bundle params = new Bundle();
		// The error stays unless the signed request verifies and parses, so the listener is not
		// told of a login that nothing signed.
		params.putString("error", "invalid_signed_request");
		String signedRequest = Util.parseUrl(url).getString("signed_request");
		Util.log(TAG, "signed request : " + signedRequest);

		if (signedRequest != null) {
			// The dot is escaped because split takes a regex. For "abc.def", sig is "abc" and
			// sData is "def"; zero dots or more than one leave only the error.
			String[] parts = signedRequest.split("\\.");
			if( parts.length == 2 ) {
				String sig = parts[0];
				String sData = parts[1];
				String expectedSig = Base64.encodeToString(Util.hashHmac(mAppKey, sData), Base64.URL_SAFE);
				// encodeToString without NO_WRAP ends with a line break, which trim removes before
				// comparing. Padding characters are kept, so the signature must carry them too.
				if( expectedSig.trim().equals(sig) ) {
					try {
						JSONObject jobj = new JSONObject(new String(Base64.decode(sData, Base64.DEFAULT)));
						// The error is dropped only once the payload has parsed as a JSON object;
						// a JSONException before that point keeps it.
						params.remove("error");

						Iterator<String> iter = jobj.keys();
						while (iter.hasNext()) {
							String key = iter.next();
							if (!key.equals("algorithm"))
								params.putString(key, jobj.getString(key));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					// On a signature mismatch the bundle keeps only the preset error.
					Util.log("MDialog", "Fail to decode signed request");
				}
			}
		}
		
		return params;
	}
	
}
