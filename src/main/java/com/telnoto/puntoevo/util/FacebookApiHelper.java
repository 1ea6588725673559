/*
 * Posts a story with name, picture, link, caption and description to the signed-in user's Facebook
 * feed. publishFeed builds the parameter bundle and posts it at once when the session is valid.
 * Otherwise it asks for publish_stream permission and posts once the sign-in dialog completes. The
 * request runs through AsyncFacebookRunner, and its outcome comes back as a toast posted through a
 * Handler bound to the thread that built this helper.
 */
package com.telnoto.puntoevo.util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.BaseRequestListener;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.telnoto.puntoevo.R;

import java.io.IOException;

import org.json.JSONException;

/**
 * Publishes on the user's Facebook wall, signing in first when there is no valid session.
 */
public class FacebookApiHelper {

	public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";

	private Context mContext;
	private Facebook mFacebook = new Facebook(FACEBOOK_APP_ID);
	private AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(mFacebook);
	private Handler mHandler = new Handler();

	public FacebookApiHelper(Context context) {
		mContext = context;
	}

	public void publishFeed(String name, String picture, String link, String caption, String description) {
		final Bundle params = new Bundle();
		params.putString("name", name);
		params.putString("picture", picture);
		params.putString("link", link);
		params.putString("caption", caption);
		params.putString("description", description);
		if (mFacebook.isSessionValid()) {
			postFeed(params);
		} else {
			// The context must be an Activity, because authorize is given it to show the sign-in.
			// Only onComplete posts, so a sign-in that doesn't complete sends nothing.
			mFacebook.authorize((Activity) mContext, new String[] { "publish_stream" }, new Facebook.DialogListener() {
				public void onComplete(Bundle values) {
					postFeed(params);
				}
			});
		}
	}

	private void postFeed(Bundle params) {
		mAsyncRunner.request("me/feed", params, "POST", new BaseRequestListener() {
			public void onComplete(String response) {
				// Success is assumed unless Util.parseJson rejects the reply, either as unreadable
				// JSON or as a Facebook error.
				int text = R.string.postPublishedSuccessfully;
				try {
					Util.parseJson(response);
				} catch (JSONException e) {
					text = R.string.postPublishedUnSuccessfully;
				} catch (FacebookError e) {
					text = R.string.postPublishedUnSuccessfully;
				}
				showResult(text);
			}

			@Override
			public void onIOException(IOException e) {
				super.onIOException(e);
				showResult(R.string.postPublishedUnSuccessfully);
			}
		});
	}

	private void showResult(final int text) {
		// The listener's callbacks may run off the creating thread, so the toast goes through the
		// Handler made when this helper was built.
		mHandler.post(new Runnable() {
			public void run() {
				Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
