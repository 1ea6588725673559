/*
 * Covers social sharing. Twitter sign-in runs through OAUTH against a second local service on port
 * 443, and posts go to the Facebook feed and to Twitter from the prize and loss pages. The
 * Facebook friend picker and PictureFacebookPublisher's error path are checked as well. The
 * Twitter service is started before each test and stopped after it; its statuses list and the main
 * service's feed list record what was posted. signIn drives OAUTH by handing its web view client
 * the callback URL that authorise reads from the redirect of the authorisation page.
 */
package com.telnoto.puntoevo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.telnoto.puntoevo.AppTestBase;
import com.telnoto.puntoevo.R;
import com.telnoto.puntoevo.signal_detection.SignalDetectionActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

public class SocialTest extends AppTestBase {

	/** Twitter's stand-in, where the app's twitter.com resolves to. */
	private StandIn twitter;

	@Before
	public void startTwitter() throws Exception {
		// The key store the build made, which surefire hands the tests as their trust store.
		twitter = StandIn.start(443, "keystore=" + System.getProperty("javax.net.ssl.trustStore"));
	}

	@After
	public void stopTwitter() {
		// Runs after every test, whether it passed or failed, so that the fixed port 443 is free
		// for the next test.
		twitter.stop();
	}

	/** OAUTH asks the stand-in for its authorisation page; the callback it redirects to. */
	private static String authorise(OAUTH oauth) throws Exception {
		String page = shadowOf((WebView) oauth.findViewById(R.id.webView)).getLastLoadedUrl();
		HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
		// Redirects are not followed, so the callback can be read from the Location header instead
		// of being loaded.
		connection.setInstanceFollowRedirects(false);
		return connection.getHeaderField("Location");
	}

	/** Signs in with OAUTH, the callback coming as the WebView's onLoadResource: OAUTH's result. */
	private static Intent signIn(Intent intent) throws Exception {
		OAUTH oauth = Robolectric.buildActivity(OAUTH.class, intent).setup().get();
		WebView webView = oauth.findViewById(R.id.webView);
		shadowOf(webView).getWebViewClient().onLoadResource(webView, authorise(oauth));
		// OAUTH has to finish on the callback, and its result intent carries the tokens that it
		// obtained.
		assertTrue(oauth.isFinishing());
		return shadowOf(oauth).getResultIntent();
	}

	private void assertSharedBoth(int feedPosts, int tweets) {
		// Posting runs in the background, so this waits until both lists reach the expected sizes
		// before checking the last entry of each.
		waitFor(() -> standIn.feed.size() == feedPosts && twitter.statuses.size() == tweets);
		Map<String, String> post = standIn.feed.get(feedPosts - 1);
		assertEquals("Punto Evo", post.get("name"));
		assertEquals("He cazado la señal stop y participo en el sorteo", post.get("description"));
		// The picture is the signal's image, as served by the main service.
		assertEquals(standIn.url("/app/senal_stop.png"), post.get("picture"));
		assertEquals("He cazado la señal stop con PuntoEVO", twitter.statuses.get(tweets - 1));
	}

	@Test
	public void signedInSharesFromThePrizePage() throws Exception {
		SignalDetectionActivity activity = featuresPage("tipo3=9", "ganaCada=1").get();
		// Signing in first leaves the Twitter tokens stored, so the later Twitter click posts
		// without starting OAUTH.
		signIn(new Intent(activity, OAUTH.class));
		View page = participar(activity);
		page.findViewById(R.id.btn_facebook).performClick();
		page.findViewById(R.id.btn_twitter).performClick();
		assertSharedBoth(1, 1);
		assertEquals(activity.getString(R.string.postPublishedSuccessfully), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void notSignedInTwitterSignsInThenPostsFromTheLossPage() throws Exception {
		SignalDetectionActivity activity = featuresPage("tipo3=9", "ganaCada=2").get();
		View page = participar(activity);
		page.findViewById(R.id.btn_facebook).performClick();
		page.findViewById(R.id.btn_twitter).performClick();
		// With no tokens stored, the Twitter button starts OAUTH for a result under KTwitterCode.
		// Feeding back the result of signIn stores the secret in OAUTH.PREFS, and the tweet then
		// goes out alongside the Facebook post.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(TwitterApi.KTwitterCode, started.requestCode);
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, signIn(started.intent));
		assertTrue(activity.getSharedPreferences(OAUTH.PREFS, 0).contains(OAUTH.USER_SECRET));
		assertSharedBoth(1, 1);
	}

	@Test
	public void oauthTakesTheCallbackAsItsIntentData() throws Exception {
		// The first OAUTH only supplies a callback URL. A second one, started with that URL as an
		// ACTION_VIEW intent, completes the sign-in while it is being created and returns the
		// token it saved.
		OAUTH first = Robolectric.buildActivity(OAUTH.class).setup().get();
		Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse(authorise(first)));
		OAUTH oauth = Robolectric.buildActivity(OAUTH.class, callback).setup().get();
		assertTrue(oauth.isFinishing());
		Intent result = shadowOf(oauth).getResultIntent();
		assertEquals(oauth.getSharedPreferences(OAUTH.PREFS, 0).getString(OAUTH.USER_TOKEN, null),
				result.getStringExtra(OAUTH.USER_TOKEN));
		assertTrue(result.getStringExtra(OAUTH.USER_SECRET).startsWith("as"));
	}

	@Test
	public void aFailedAccessTokenExchangeIsNoSignIn() throws Exception {
		OAUTH oauth = Robolectric.buildActivity(OAUTH.class).setup().get();
		String callback = authorise(oauth);
		// With the Twitter service stopped once the callback is known, the token exchange fails.
		// OAUTH then finishes with RESULT_CANCELED, whether the callback reaches it through the
		// web view or through its intent.
		twitter.stop();
		WebView webView = oauth.findViewById(R.id.webView);
		shadowOf(webView).getWebViewClient().onLoadResource(webView, callback);
		assertTrue(oauth.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(oauth).getResultCode());

		OAUTH fromCallback = Robolectric.buildActivity(OAUTH.class, new Intent(Intent.ACTION_VIEW, Uri.parse(callback))).setup().get();
		assertTrue(fromCallback.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(fromCallback).getResultCode());
	}

	@Test
	public void friendPickerListsFriendsByNameWithTheirPictures() throws Exception {
		startStandIn(0);
		// A plain activity is enough to host the picker. authorize is called with a listener that
		// does nothing, and then the picker loads the friends in the background and shows them in
		// an alert dialog.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Facebook facebook = new Facebook(FacebookApiHelper.FACEBOOK_APP_ID);
		facebook.authorize(activity, null, values -> { });
		List<String> picked = new ArrayList<>();
		new FacebookFriendPicker(new AsyncFacebookRunner(facebook), activity) {
			@Override
			protected void onListElementClick(String uid, String name) {
				picked.add(uid + " " + name);
			}
		};
		waitFor(AppTestBase::dialogShown);
		ListView list = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		shadowOf(list).populateItems();
		// The lower-case andrés comes first, so the order does not put capitals ahead of
		// lower-case names.
		String[] names = { "andrés Gil", "Bruno Sáez", "Carmen Vidal", "Lucía Romero" };
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], ((TextView) list.getChildAt(i).findViewById(R.id.row_name)).getText().toString());
		}
		// Pictures arrive later, so each poll repopulates the list until the first row's
		// facebook_icon placeholder has been replaced.
		waitFor(() -> {
			shadowOf(list).populateItems();
			ImageView picture = list.getChildAt(0).findViewById(R.id.row_img);
			return shadowOf(picture.getDrawable()).getCreatedFromResId() != R.drawable.facebook_icon;
		});
		// Position 1 is Bruno, whose uid 1004 and name reach onListElementClick.
		shadowOf(list).performItemClick(1);
		assertEquals(List.of("1004 Bruno Sáez"), picked);
	}

	@Test
	public void pictureFacebookPublisherReportsItsErrors() throws Exception {
		startStandIn(0);
		List<Object> messages = new ArrayList<>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message message) {
				messages.add(message.obj);
			}
		};
		Facebook facebook = new Facebook(FacebookApiHelper.FACEBOOK_APP_ID);
		PictureFacebookPublisher publisher = new PictureFacebookPublisher(FacebookApiHelper.FACEBOOK_APP_ID, facebook,
				new AsyncFacebookRunner(facebook), handler);
		// Publishing fails both before and after authorize, each time sending the same error text
		// to the handler, and nothing reaches the feed.
		publisher.publishImage("me", new byte[] { 1, 2, 3 }, new Bundle());
		waitFor(() -> messages.size() == 1);

		facebook.authorize(null, null, values -> { });
		publisher.publishImage("me", new byte[] { 1, 2, 3 }, new Bundle());
		waitFor(() -> messages.size() == 2);
		assertEquals(List.of("Error al publicar la imagen", "Error al publicar la imagen"), messages);
		assertEquals(0, standIn.feed.size());
	}
}
