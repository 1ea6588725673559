/*
 * Stand-in for the Facebook Android SDK's error reply of the Graph API.
 */
package com.facebook.android;

public class FacebookError extends Exception {

	public FacebookError(String message) {
		super(message);
	}
}
