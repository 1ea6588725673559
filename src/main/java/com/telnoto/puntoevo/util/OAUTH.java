/*
 * Runs a Twitter OAuth 1.0a sign-in inside a WebView and returns the user's access token and
 * secret to the calling activity as result extras. When onCreate is not launched by the callback,
 * it gets a request token, stores it in shared preferences and loads the authorization page. When
 * the callback URI shows up, the exchange runs in one of two places: the WebView client's
 * onLoadResource, or onResume for an intent carrying that URI. Either one reloads the stored
 * request token, trades the verifier for an access token, saves it, clears the request token and
 * finishes. The request token must be saved before the page loads, because both exchange paths
 * read it back from preferences.
 */
package com.telnoto.puntoevo.util;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telnoto.puntoevo.R;

import junit.framework.Assert;

import oauth.signpost.OAuth;
import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

public class OAUTH extends Activity {
	private static final String TAG = "OAUTH";

	/* TWITTER */
	// GET YOUR CONSUMER KEYS BY REGISTERING YOUR APPLICATION WITH TWITTER
	public static final String TWITTER_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	public static final String TWITTER_CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";

	public static final String	TWITTER_REQUEST_TOKEN_URL = "https://twitter.com/oauth/request_token";
	public static final String	TWITTER_ACCESS_TOKEN_URL = "https://twitter.com/oauth/access_token";
	public static final String	TWITTER_AUTHORIZE_URL = "https://twitter.com/oauth/authorize";

	/**
	 * Name of the preferences file holding both token pairs; the user token and secret keys also
	 * name the result extras.
	 */
	public static final String PREFS = "MyPrefsFile";
	public static final String REQUEST_TOKEN = "request_token";
	public static final String REQUEST_SECRET = "request_secret";
	public static final String USER_TOKEN = "user_token";
	public static final String USER_SECRET = "user_secret";
	
	/**
	 * Only the scheme of this URI is compared with incoming URLs, so any address with this scheme
	 * starts the exchange; its full text is sent as the callback when the request token is
	 * fetched.
	 */
	private static final Uri CALLBACK_URI = Uri.parse( "bloa-app://twitt" );

	/**
	 * The consumer holds the current token pair; the provider fetches tokens and updates the
	 * consumer in place.
	 */
	private OAuthConsumer mConsumer = null;
	private OAuthProvider mProvider = null;

	SharedPreferences mSettings;

	WebView webView;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.oauth_layout);

		webView = (WebView) findViewById(R.id.webView);

		// The client sees every resource the page loads, which is how the callback redirect is
		// caught inside the WebView.
		webView.setWebViewClient(new WebViewClientCallback());		
        
        mConsumer = new CommonsHttpOAuthConsumer(TWITTER_CONSUMER_KEY, TWITTER_CONSUMER_SECRET);
        mProvider = new CommonsHttpOAuthProvider(TWITTER_REQUEST_TOKEN_URL, TWITTER_ACCESS_TOKEN_URL,
                TWITTER_AUTHORIZE_URL);

        // Twitter uses OAuth 1.0a
        mProvider.setOAuth10a(true);

        mSettings = this.getSharedPreferences(PREFS, MODE_PRIVATE);

        Intent i = getIntent();

        /*
         * This block of code runs only when the activity was not started by the callback
         */
        if (i.getData() == null) {

            String authUrl;
            try {
                // Blocks on the network, fills the consumer's request token and secret, and
                // returns the authorization URL to show; any Signpost exception is only printed
                // and nothing is loaded.
                authUrl = mProvider.retrieveRequestToken(mConsumer,
                        CALLBACK_URI.toString());
                
                // Stored before the page loads because both callback paths restore the consumer's
                // pair from preferences.
                saveRequestInformation(mSettings, mConsumer.getToken(),
                        mConsumer.getTokenSecret());
                
                webView.loadUrl(authUrl);                
            } catch (OAuthMessageSignerException e) {
                e.printStackTrace();
            } catch (OAuthNotAuthorizedException e) {
                e.printStackTrace();
            } catch (OAuthExpectationFailedException e) {
                e.printStackTrace();
            } catch (OAuthCommunicationException e) {
                e.printStackTrace();
            }
        }
	}

	@Override
    protected void onResume() {
        super.onResume();

        Uri uri = getIntent().getData();

        // Acts only when the launching intent's data has the callback scheme; a launch without
        // data does nothing here.
        if (uri != null && CALLBACK_URI.getScheme().equals(uri.getScheme())) {

            String token = mSettings.getString(REQUEST_TOKEN, null);
            String secret = mSettings.getString(REQUEST_SECRET, null);

            Intent i = new Intent();
            try {
                // this will populate token and token_secret in consumer
                if (token != null && secret != null) {
                    // If either stored value is missing, the consumer keeps whatever token it
                    // already holds.
                    mConsumer.setTokenWithSecret(token, secret);
                }                

                // Get the verifier
                String otoken = uri.getQueryParameter(OAuth.OAUTH_TOKEN);
                String verifier = uri.getQueryParameter(OAuth.OAUTH_VERIFIER);

                // The token echoed in the callback must equal the request token. A mismatch throws
                // AssertionFailedError, which no catch here handles, though the finally block
                // still finishes the activity.
                Assert.assertEquals(otoken, mConsumer.getToken());
                // Replaces the consumer's request token and secret with the access token and
                // secret.
                mProvider.retrieveAccessToken(mConsumer, verifier);

                // save token and token_secret for consumer
                token = mConsumer.getToken();
                secret = mConsumer.getTokenSecret();

                // Saving auth information
                saveAuthInformation(mSettings, token, secret);

                // no longer needed - token and secret are saved
                saveRequestInformation(mSettings, null, null);
                
                // The same pair goes back to the caller as extras under the user token and secret
                // keys.
                i.putExtra(USER_TOKEN, token);
				i.putExtra(USER_SECRET, secret);
				setResult(RESULT_OK, i);

            } catch (OAuthMessageSignerException e) {
                e.printStackTrace();                
            } catch (OAuthNotAuthorizedException e) {
                e.printStackTrace();
                return;
            } catch (OAuthExpectationFailedException e) {
            	e.printStackTrace();
                return;
            } catch (OAuthCommunicationException e) {
                e.printStackTrace();
                return;            	
            } finally {
    			// Runs even after the early returns above, so the activity closes once a callback
    			// URI is seen. On failure setResult was never called, and the caller receives
    			// RESULT_CANCELED.
    			finish();
    		}
        }
    }
	
    /**
     * Save the request token and secret. These values will be needed later
     * for exchanging the request token for an access token.
     */
    public void saveRequestInformation(final SharedPreferences settings,
            final String token, final String secret) {

        // null means to clear the old values
        SharedPreferences.Editor editor = settings.edit();
        // Token and secret are handled separately: null removes its key and any other value
        // overwrites it. For example, passing (null, null) after a successful exchange deletes
        // both request keys.
        if (token == null) {
            editor.remove(REQUEST_TOKEN);
            Log.d(TAG, "Clearing Request Token");
        } else {
            editor.putString(REQUEST_TOKEN, token);
            Log.d(TAG, "Saving Request Token");
        }
        if (secret == null) {
            editor.remove(REQUEST_SECRET);
            Log.d(TAG, "Clearing Request Secret");
        } else {
            editor.putString(REQUEST_SECRET, secret);
            Log.d(TAG, "Saving Request Secret");
        }
        // commit writes synchronously, so the values are stored before the page load or finish
        // that follows.
        editor.commit();
    }

    /**
     * Save both the token and secret for a user.
     */
    public void saveAuthInformation(final SharedPreferences settings,
            final String token, final String secret) {

        // null means to clear the old values
        SharedPreferences.Editor editor = settings.edit();
        // Same rule as for the request pair, applied to the user token and secret keys.
        if (token == null) {
            editor.remove(USER_TOKEN);
            Log.d(TAG, "Clearing OAuth Token");
        } else {
            editor.putString(USER_TOKEN, token);
            Log.d(TAG, "Saving OAuth Token");
        }
        if (secret == null) {
            editor.remove(USER_SECRET);
            Log.d(TAG, "Clearing OAuth Secret");
        } else {
            editor.putString(USER_SECRET, secret);
            Log.d(TAG, "Saving OAuth Secret");
        }
        editor.commit();

        // Only logs, and only when both user keys are present after the commit.
        if (settings.contains(USER_TOKEN)
                && settings.contains(USER_SECRET)) {
            Log.d("Twitter", "Saving OAuth Secret: ");
        }
    }    

	/**
	 * Catches the callback redirect inside the WebView and runs the same exchange as onResume,
	 * using the activity's consumer, provider and preferences.
	 */
	private class WebViewClientCallback extends WebViewClient {

        @Override
        public void onLoadResource (WebView view, String url) {
            //See if we got redirected to our callback
            Uri uri = Uri.parse(url);
        
            // Every loaded resource passes here; only one with the callback scheme starts the
            // exchange, so ordinary page assets are ignored.
            if(uri != null && CALLBACK_URI.getScheme().equals(uri.getScheme())) {
                    String token = mSettings.getString(REQUEST_TOKEN, null);
                    String secret = mSettings.getString(REQUEST_SECRET, null);                 

                    // this will populate token and token_secret in consumer
                    Intent i = new Intent();
                    try {
                        if (token != null && secret != null) {
                            mConsumer.setTokenWithSecret(token, secret);
                        }
                
                        String otoken = uri.getQueryParameter(OAuth.OAUTH_TOKEN);
                        String verifier = uri.getQueryParameter(OAuth.OAUTH_VERIFIER);

                        //Make sure token from consumer and otoken match
                        Assert.assertEquals(otoken, mConsumer.getToken());
                        mProvider.retrieveAccessToken(mConsumer, verifier);
                        // save token and token_secret for consumer
                        token = mConsumer.getToken();
                        secret = mConsumer.getTokenSecret();                    
                        
                        // Save auth information
                        saveAuthInformation(mSettings, token, secret);

                        // no longer needed - token and secret are saved
                        saveRequestInformation(mSettings, null, null);
                        
                        i.putExtra(USER_TOKEN, token);
        				i.putExtra(USER_SECRET, secret);
        				setResult(RESULT_OK, i);

                    } catch (OAuthMessageSignerException e) {
                        e.printStackTrace();                
                    } catch (OAuthNotAuthorizedException e) {
                        e.printStackTrace();
                        return;
                    } catch (OAuthExpectationFailedException e) {
                    	e.printStackTrace();
                        return;
                    } catch (OAuthCommunicationException e) {
                        e.printStackTrace();
                        return;            	
                    } finally {
            			// As in onResume, finish runs on every path, including the early returns.
            			finish();
            		}
            }
        }
 
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }
 
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        }
 
        @Override
        public void onPageFinished(WebView view, String url) {
        }

        /**
         * Returning false lets the WebView load each URL itself rather than handing it to another
         * app; the URL is only logged.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.e("loading url", url);
            return false;
        }
    }
}
