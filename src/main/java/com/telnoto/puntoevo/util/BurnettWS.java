package com.telnoto.puntoevo.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the promo web service at ApiHelper.kWSBurnett: contest mode, login and participation.
 */
public class BurnettWS {

	/**
	 * @return the contest mode, or -3 when the service can't be reached
	 */
	public static Integer readContestModeAndData() {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("accion", "modo"));
		return readNumber(ApiHelper.executeHttpPost(ApiHelper.kWSBurnett, nameValuePairs));
	}

	/**
	 * @return the user's id, or -1 wrong user or password, -2 e-mail not valid, -3 no connection
	 */
	public static Integer sendLogin(String user, String password) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		nameValuePairs.add(new BasicNameValuePair("user", user));
		nameValuePairs.add(new BasicNameValuePair("password", password));
		nameValuePairs.add(new BasicNameValuePair("accion", "login"));
		return readNumber(ApiHelper.executeHttpPost(ApiHelper.kWSBurnett, nameValuePairs));
	}

	/**
	 * Sends a participation; the reply holds mensaje, ganador, html, twitter, facebook and fbimg.
	 * @throws JSONException when the service gives no JSON reply
	 */
	public static JSONObject uploadPicture(String imageUrl, String signalName, String userId) throws JSONException {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
		nameValuePairs.add(new BasicNameValuePair("imagen", imageUrl));
		nameValuePairs.add(new BasicNameValuePair("senal", signalName));
		nameValuePairs.add(new BasicNameValuePair("user", userId));
		nameValuePairs.add(new BasicNameValuePair("accion", "participar"));
		return new JSONObject(ApiHelper.executeHttpPost(ApiHelper.kWSBurnett, nameValuePairs));
	}

	// An empty or unreadable reply counts as no connection.
	private static Integer readNumber(String res) {
		try {
			return Integer.valueOf(res.trim());
		} catch (NumberFormatException e) {
			Log.v("BurnettWS", "no number in reply: " + res);
			return -3;
		}
	}
}
