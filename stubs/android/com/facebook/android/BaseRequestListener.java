/*
 * Stand-in for the Facebook SDK's base request listener: it logs the errors, and subclasses give
 * onComplete.
 */
package com.facebook.android;

import android.util.Log;

import java.io.IOException;

public abstract class BaseRequestListener implements RequestListener {

	public void onIOException(IOException e) {
		Log.e("Facebook", "Network error: " + e.getMessage());
	}
}
