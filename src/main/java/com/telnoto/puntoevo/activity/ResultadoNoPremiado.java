/*
 * Builds the "not awarded" result panel for SignalDetectionActivity. The host passes itself
 * through setMainAct, then calls getView, which inflates the layout with the host's inflater and
 * wires the four image buttons to onClick. The text setters only store values that onClick later
 * hands to Facebook and Twitter publishing, so they must be called before a button is tapped. The
 * other two buttons return control to the host, either to the dealer screen or back to the camera.
 */
package com.telnoto.puntoevo.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import com.telnoto.puntoevo.PuntoEVO;
import com.telnoto.puntoevo.R;
import com.telnoto.puntoevo.signal_detection.SignalDetectionActivity;
import com.telnoto.puntoevo.util.TwitterApi;

public class ResultadoNoPremiado extends Activity implements View.OnClickListener {

	/**
	 * Assigned by bindControls from the inflated view; onClick identifies the tapped button by
	 * comparing references with these fields.
	 */
	private ImageButton btnFacebook;
	private ImageButton btnTwitter;
	private ImageButton btnSeguirCazando;
	private ImageButton btnConsecionarioCercano;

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

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.resultado_no_premiado);
		bindControls();
	}

	public void onClick(View v) {
		if (v == btnFacebook) {
		
			// The Facebook helper lives on the application object, so it is created with the host
			// activity before the feed is published with the stored image and text.
			PuntoEVO app = (PuntoEVO)mainAct.getApplicationContext();
			app.createFacebookApi(mainAct);
			app.facebookApi.publishFeed(
					"Punto Evo", 
					mFacebookImage, 
					"http://www.promo-site.example",
					"FIAT",
					mFacebookString
					);
		}
		if (v == btnConsecionarioCercano) {
			mainAct.mostrarConsecionario(SignalDetectionActivity.PantallaEstado.concesionario2);
		}
		if (v == btnSeguirCazando) {
			mainAct.mostrarCamara();
		}
		if (v == btnTwitter) {
			TwitterApi tw = new TwitterApi(mainAct);
			tw.post(mTwitterString);
		}
	}

	
	private void bindControls() {

		btnFacebook = (ImageButton) view.findViewById(R.id.btn_facebook);
		btnFacebook.setOnClickListener(this);

		btnTwitter = (ImageButton) view.findViewById(R.id.btn_twitter);
		btnTwitter.setOnClickListener(this);

		btnSeguirCazando = (ImageButton) view
				.findViewById(R.id.btn_seguir_cazando);
		btnSeguirCazando.setOnClickListener(this);

		btnConsecionarioCercano = (ImageButton) view
				.findViewById(R.id.btn_consecionario);
		btnConsecionarioCercano.setOnClickListener(this);
	}

	public SignalDetectionActivity getMainAct() {
		return mainAct;
	}

	public void setMainAct(SignalDetectionActivity mainAct) {
		this.mainAct = mainAct;
	}

	/**
	 * mainAct must be set first. Each call inflates a new view and rebinds the button fields to
	 * it, so onClick only recognises buttons of the most recently returned view.
	 */
	public View getView() {
		LayoutInflater inf = (LayoutInflater) mainAct
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inf.inflate(mainAct.getResources().getLayout(
				R.layout.resultado_no_premiado), null);
		bindControls();

		return view;
	}

}
