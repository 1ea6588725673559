/*
 * Publishes a picture to a Facebook feed in two steps. publishImage checks the session, then
 * publish uploads the bytes through the REST photos.upload method to get a photo link and posts
 * that link to the target's feed. Each outcome reaches the supplied Handler as a message with what
 * 1 and a success or error text as obj. The upload blocks on the caller's thread, and only the
 * feed post runs on the asynchronous runner.
 */
package com.telnoto.puntoevo.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.BaseRequestListener;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PictureFacebookPublisher
{
	private String FACEBOOK_APP_ID;
	private AsyncFacebookRunner mAsyncRunner;
	
	private Facebook mFacebook;	
	private Handler mHandler;	
	
	private String msgOk = "Imagen publicada correctamente";
	private String msgError = "Error al publicar la imagen";
	
	public PictureFacebookPublisher(String fbAppId,Facebook facebook,AsyncFacebookRunner asRunner,
			                        Handler handler)
	{
		 FACEBOOK_APP_ID = fbAppId;
		 mFacebook = facebook;
		 mAsyncRunner = asRunner;
		 mHandler = handler;
	}
	
	public void publishImage(String uid,byte[] byteImg,Bundle params)
	{
		// With no valid session nothing is sent, and the error message is reported at once.
		if( mFacebook.isSessionValid() )
			publish(uid,byteImg,params);
		else {
			Message message = mHandler.obtainMessage(1, msgError);
			mHandler.sendMessage(message);
		}		
	}
	
	private void publish(String uid,byte[] byteImg,Bundle params)
	{
		// Becomes false only after the feed request is queued, so any exception from the upload
		// reports the error; failures of the post itself are reported by the listener.
		boolean error = true;
		try {
			// Ampersands in the link are escaped, so "a?x=1&y=2" becomes "a?x=1%26y=2"; the
			// caller's Bundle gains this "link" entry.
			String link = upload(byteImg).replace("&", "%26");
			params.putString("link", link);
			mAsyncRunner.request(String.format("%s/feed", uid), params, "POST",
					new WallPostRequestListener());
			error = false;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if( error )	{
			Message message = mHandler.obtainMessage(1, msgError);
			mHandler.sendMessage(message);
		}
	}
	
	public String upload(byte[] picture) throws NoSuchAlgorithmException,
	ClientProtocolException, IOException, JSONException
	{
		final String v = "1.0";
		final String format = "JSON";
		final String server = "https://api.facebook.com/restserver.php";
		// The percent-encoded "%7C" in the access token is turned back into "|" before it is sent.
		String accessToken = mFacebook.getAccessToken().replace("%7C", "|");
	
		StringBuilder toSig = new StringBuilder();
		toSig.append("api_key=" + FACEBOOK_APP_ID);
		// The current time in milliseconds serves as call_id, so two uploads in the same
		// millisecond share an id.
		long call_id = System.currentTimeMillis();
		toSig.append("&call_id=" + Long.toString(call_id));
		toSig.append("&format=" + format);
		toSig.append("&method=photos.upload");
		toSig.append("&access_token=" + accessToken);
		toSig.append("&v=" + v);
	
		MultipartEntity multi = new MultipartEntity(HttpMultipartMode.STRICT);
		InputStreamBody photo = new InputStreamBody(new ByteArrayInputStream(picture), "image");
	
		multi.addPart("api_key", new StringBody(FACEBOOK_APP_ID));
		multi.addPart("call_id", new StringBody(Long.toString(call_id)));
		multi.addPart("format", new StringBody(format));
		multi.addPart("method", new StringBody("photos.upload"));
		multi.addPart("access_token", new StringBody(accessToken));
		multi.addPart("v", new StringBody(v));
		multi.addPart("photo", photo);
	
		HttpClient client = new DefaultHttpClient();
		HttpPost post = new HttpPost(server);
	
		post.setEntity(multi);
	
		HttpResponse res = client.execute(post);
	
		String result = EntityUtils.toString(res.getEntity());
		JSONObject json = new JSONObject(result);
	
		// An "error_code" field becomes an IOException carrying "error_msg"; otherwise a missing
		// "link" throws JSONException, and publish reports either as an error.
		if ((json.optString("error_code", null)) != null)
			throw new IOException(json.getString("error_msg"));
		return json.getString("link");
	}
	
	private class WallPostRequestListener extends BaseRequestListener {
		@Override
		public void onComplete(final String response) {
			Log.d("Facebook-Example", "Got response: " + response);
			// The error text is the default, so a reply that fails to parse is reported as an
			// error. Otherwise "error" found past the first character picks the error text:
			// {"error":...} gives index 2, while {"id":"1_2"} gives -1 and the success text.
			Message message = mHandler.obtainMessage(1,msgError);
			try {
				JSONObject json = Util.parseJson(response);
				
				if( response.indexOf("error")>0 )
					message = mHandler.obtainMessage(1,msgError);
				else
					message = mHandler.obtainMessage(1,msgOk);
			} catch (JSONException e) {
				Log.w("Facebook-Example", "JSON Error in response");
			} catch (FacebookError e) {
				Log.w("Facebook-Example", "Facebook Error: " + e.getMessage());
			}			
			mHandler.sendMessage(message);
		}
	}		
}
