/*
 * Stand-in for the Facebook Android SDK's listener of a Graph request.
 */
package com.facebook.android;

import java.io.IOException;

public interface RequestListener {

	void onComplete(String response);

	void onIOException(IOException e);
}
