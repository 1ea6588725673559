/*
 * Posts a status update to Twitter with the OAuth token and secret saved in OAUTH's shared
 * preferences. If either value is missing, post starts the OAUTH activity for a result and sends
 * nothing; the message is not kept, so the caller has to call post again after sign-in. With both
 * values, a background thread signs and sends the form POST while a progress dialog shows. It then
 * hands the outcome back through a Handler, which closes the dialog and shows a toast.
 */
package com.telnoto.puntoevo.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.telnoto.puntoevo.R;

import java.util.ArrayList;
import java.util.List;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Posts a status update with the user's Twitter tokens, signing in through OAUTH when there are
 * none.
 */
public class TwitterApi {

	/** Request code of the OAUTH sign-in; the result comes back to the activity's onActivityResult. */
	public static final int KTwitterCode = 20;

	public static final String TWITTER_UPDATE_URL = "https://twitter.com/statuses/update.json";

	private Activity mActivity;

	public TwitterApi(Activity activity) {
		mActivity = activity;
	}

	public void post(final String message) {
		SharedPreferences settings = mActivity.getSharedPreferences(OAUTH.PREFS, Context.MODE_PRIVATE);
		final String token = settings.getString(OAUTH.USER_TOKEN, null);
		final String secret = settings.getString(OAUTH.USER_SECRET, null);
		if (token == null || secret == null) {
			mActivity.startActivityForResult(new Intent(mActivity, OAUTH.class), KTwitterCode);
			return;
		}

		// The dialog and the Handler are made here on the calling thread, which therefore needs a
		// Looper. The worker thread reaches both only through the Runnable it posts.
		final ProgressDialog pDialog = ProgressDialog.show(mActivity,
				mActivity.getString(R.string.tweet_progress_title), mActivity.getString(R.string.tweet_progress_text));
		final Handler handler = new Handler();
		new Thread() {
			@Override
			public void run() {
				boolean published = false;
				try {
					CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer(
							OAUTH.TWITTER_CONSUMER_KEY, OAUTH.TWITTER_CONSUMER_SECRET);
					consumer.setTokenWithSecret(token, secret);
					List<NameValuePair> values = new ArrayList<NameValuePair>(1);
					values.add(new BasicNameValuePair("status", message));
					HttpPost post = new HttpPost(TWITTER_UPDATE_URL);
					post.setEntity(new UrlEncodedFormEntity(values, "UTF-8"));
					// Signing comes after the entity is set, because an OAuth signature covers the
					// form parameters of the body.
					consumer.sign(post);
					HttpResponse response = new DefaultHttpClient().execute(post);
					// Only a 200 status counts as published. Any other status, or any exception
					// thrown on the way, leaves published false and shows the failure toast.
					published = response.getStatusLine().getStatusCode() == 200;
				} catch (Exception e) {
					Log.e("Twitter", "post", e);
				}
				final int text = published ? R.string.postPublishedSuccessfully : R.string.postPublishedUnSuccessfully;
				handler.post(new Runnable() {
					public void run() {
						pDialog.cancel();
						Toast.makeText(mActivity, text, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}.start();
	}
}
