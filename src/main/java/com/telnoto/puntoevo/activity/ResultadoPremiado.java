/*
 * Builds the "awarded" result panel for SignalDetectionActivity. After setMainAct, getView
 * inflates the layout, binds the Facebook and Twitter buttons and configures a WebView with a
 * progress bar. setHtmlURL then loads the prize page, showing the progress bar until the page
 * finishes or fails. The stored Facebook and Twitter strings are only read when a share button is
 * tapped, so they must be set beforehand.
 */
package com.telnoto.puntoevo.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.telnoto.puntoevo.PuntoEVO;
import com.telnoto.puntoevo.R;
import com.telnoto.puntoevo.signal_detection.SignalDetectionActivity;
import com.telnoto.puntoevo.util.TwitterApi;

public class ResultadoPremiado extends Activity implements View.OnClickListener {

	private ImageButton btnFacebook;
	private ImageButton btnTwitter;

	private WebView webView;
	private ProgressBar pBar;
	
	private String mFacebookString;
	private String mFacebookImage;
	private String mTwitterString;

	private SignalDetectionActivity mainAct;
	private View view;
	
	public void setFacebookString(String msg) {
		mFacebookString = msg;
	}

	public void setFacebookImage(String imgUrl) {
		mFacebookImage = imgUrl;
	}

	public void setTwitterString(String msg) {
		mTwitterString = msg;
	}
	
	/**
	 * Needs getView to have run first, because webView and pBar are only assigned in bindControls.
	 * The transparent background lets the panel's layout show behind the page.
	 */
	public void setHtmlURL(String url) {
		pBar.setVisibility(View.VISIBLE);
		webView.loadUrl(url);
		
		webView.setBackgroundColor(0x00000000);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	}

	public void onClick(View v) {
		if (v == btnFacebook) {
			
			PuntoEVO app = (PuntoEVO)mainAct.getApplicationContext();
			app.createFacebookApi(mainAct);
			
			app.facebookApi.publishFeed(
					"Punto Evo", 
					mFacebookImage, 
					"http://www.promo-site.example/",
					"FIAT",
					mFacebookString
					);
		}
		if (v == btnTwitter) {
			Log.d("Publish Twitter msg",mTwitterString);
			TwitterApi tw = new TwitterApi(mainAct);
			tw.post(mTwitterString);
		}
	}

	private void bindControls() {

		btnFacebook = (ImageButton) view.findViewById(R.id.btn_facebook);
		btnFacebook.setOnClickListener(this);

		btnTwitter = (ImageButton) view.findViewById(R.id.btn_twitter);
		btnTwitter.setOnClickListener(this);

		webView = (WebView) view.findViewById(R.id.resultWebView);
		pBar = (ProgressBar) view.findViewById(R.id.webViewProgress);
		
		// Pages get JavaScript but no saved passwords, saved form data or zoom.
		WebSettings webSettings = webView.getSettings(); 

		webSettings.setSavePassword(false); 
		webSettings.setSaveFormData(false); 
		webSettings.setJavaScriptEnabled(true); 
		webSettings.setSupportZoom(false); 
		
		// Returning true from shouldOverrideUrlLoading cancels every navigation the page starts,
		// so the WebView stays on the URL given to setHtmlURL. Both the finish and error callbacks
		// hide the progress bar, so it does not stay visible after a failed load.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links inside the page are not followed
				return true;
				 
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				pBar.setVisibility(View.GONE);
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				pBar.setVisibility(View.GONE);
			}
			});
	}
	
	public SignalDetectionActivity getMainAct() {
		return mainAct;
	}


	public void setMainAct(SignalDetectionActivity mainAct) {
		this.mainAct = mainAct;
	}


	public View getView() {
		LayoutInflater inf = (LayoutInflater) mainAct.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inf.inflate(mainAct.getResources().getLayout(R.layout.resultado_premiado), null);
        bindControls();
        
		return view;
	}
	
}
