package com.dorrara.android;

/**
 * An error handed to DialogListener.onError: an error type sent by the server, or a WebView
 * load failure, whose description is its type.
 */
public class DorraraError extends Exception {
	private static final long serialVersionUID = 1L;
	private String mErrorType;
	
	public DorraraError(String errorType) {
		super(errorType);
		mErrorType = errorType;
	}
	
	public DorraraError(String description, String failingUrl, int errorCode) {
		super(description + " (" + errorCode + "): " + failingUrl);
		mErrorType = description;
	}
	
	public String getErrorType() {
		return mErrorType;
	}
}
