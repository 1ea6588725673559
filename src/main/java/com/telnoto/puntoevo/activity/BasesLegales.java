/*
 * Shows the promotion's legal terms in a WebView and lets the user accept them, handing the choice
 * back to the calling screen as an activity result. bindControls wires the buttons, slides the
 * back button in and starts the page load, and BasesLegalesWebClient hides the progress bar when
 * the page finishes. The back and accept buttons both exit through finishMyActivity.
 */
package com.telnoto.puntoevo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.telnoto.puntoevo.R;

public class BasesLegales extends Activity implements View.OnClickListener{
	
	private WebView webViewBases;
	private ProgressBar pBar;

	private ImageButton btnBases;
	private ImageButton btnHelp;
	private ImageButton btnVolver;
	/**
	 * Accepted state of the terms; false on each new instance, and carried into the result by
	 * finishMyActivity.
	 */
	boolean bases;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bases_legales_layout);
		bindControls();
	}

	/*
	 * Enlaza los eventos con los botones.
	 */
	private void bindControls(){
		btnHelp = (ImageButton)findViewById(R.id.btn_help);
		btnHelp.setOnClickListener(this);
		btnBases = (ImageButton)findViewById(R.id.btn_bases);
		btnBases.setOnClickListener(this);
		btnVolver = (ImageButton)findViewById(R.id.btn_volver);
		btnVolver.setOnClickListener(this);
		btnVolver.setAlpha(170);
		
		int deltaX = 50;
		// Slides the back button 50 pixels from the right into place over one second, moving only
		// horizontally.
		Animation an = new TranslateAnimation(btnVolver.getLeft()+deltaX, btnVolver.getLeft(), btnVolver.getTop(), btnVolver.getTop());
		an.setDuration(1000);
		an.setRepeatCount(0);
		btnVolver.setAnimation(an);

		Animation.AnimationListener listener = new Animation.AnimationListener(){

			@Override
			public void onAnimationStart(Animation arg0) {	}

			@Override
			public void onAnimationRepeat(Animation arg0) { }

			@Override
			public void onAnimationEnd(Animation arg0) {
				btnVolver.setAlpha(255);
			}
		};

		an.setAnimationListener(listener);
		an.startNow();

		pBar=(ProgressBar)findViewById(R.id.webViewProgress);
		webViewBases = (WebView)findViewById(R.id.webViewBases);
		webViewBases.setWebViewClient(new BasesLegalesWebClient());
		webViewBases.loadUrl("http://www.promo-site.example/app/bbll.html");
		// A colour of 0 is fully transparent, so the layout behind the WebView shows through.
		webViewBases.setBackgroundColor(0);
	}
	
	@Override
	public void onClick(View v) {
		if(v == btnVolver){
			finishMyActivity();
		}
		if(v == btnBases){
			// As bases starts false and the screen finishes straight after, this press flips it to
			// true, shows the checked image and returns with the "bases" extra.
			bases=!bases;
			updateCheckBox(bases);
			finishMyActivity();
			
		}
		if(v == btnHelp){
			Intent mainIntent = new Intent(this, AyudaScreen.class);
			this.startActivity(mainIntent);
		}
	}

	private void finishMyActivity()	{
		// Stops any page still loading before closing; the result code is RESULT_OK either way, so
		// the caller can tell acceptance only by whether the "bases" extra is present.
		webViewBases.stopLoading();
		Intent returnIntent = new Intent();
		if(bases){
			returnIntent.putExtra("bases","ok");
		}
		setResult(RESULT_OK,returnIntent);
		finish();
	}
	
	private void updateCheckBox(boolean bases){
		this.bases=bases;
		if(!bases){
			btnBases.setImageResource(R.drawable.btn_bases);
		} else {
			btnBases.setImageResource(R.drawable.btn_bases_check);
		}
	}
	
	private class BasesLegalesWebClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url){
			pBar.setVisibility(ProgressBar.GONE);
			super.onPageFinished(view, url);
		}
	}
	
}
