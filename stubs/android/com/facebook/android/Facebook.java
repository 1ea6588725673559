/*
 * Stand-in for the Facebook Android SDK's session object (the SDK can't be had here): it keeps
 * the app id and the access token, and its sign-in grants a session at once, with no dialog.
 */
package com.facebook.android;

import android.app.Activity;
import android.os.Bundle;

import java.util.UUID;

public class Facebook {

	/** Base of the Graph requests; a run points it at the stand-in server. */
	public static String GRAPH_HTTP_BASE_URL = "https://graph.facebook.com/";

	private String mAppId;
	private String mAccessToken;

	public interface DialogListener {
		void onComplete(Bundle values);
	}

	public Facebook(String appId) {
		mAppId = appId;
	}

	/** Grants a session with a new access token and hands it to the listener. */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		mAccessToken = mAppId + "|" + UUID.randomUUID();
		Bundle values = new Bundle();
		values.putString("access_token", mAccessToken);
		listener.onComplete(values);
	}

	public boolean isSessionValid() {
		return mAccessToken != null;
	}

	public String getAccessToken() {
		return mAccessToken;
	}
}
