/*
 * Application subclass that keeps one FacebookApiHelper, built from a given context, in a public
 * field for shared use.
 */
package com.telnoto.puntoevo;

import android.app.Application;
import android.content.Context;

import com.telnoto.puntoevo.util.FacebookApiHelper;

public class PuntoEVO extends Application {
   
	public FacebookApiHelper facebookApi;
	
	/**
	 * Each call replaces the stored helper with a new one; until the first call, the field is
	 * null.
	 */
	public FacebookApiHelper createFacebookApi(Context appContext){
		facebookApi = new FacebookApiHelper(appContext);
		return facebookApi;
	}
	
}
