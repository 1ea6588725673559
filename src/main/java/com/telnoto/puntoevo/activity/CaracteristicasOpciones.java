/*
 * Builds a feature card for a category chosen by the host SignalDetectionActivity: a title image,
 * an intro text image and action buttons that appear on a timed sequence. The host must call
 * setMainAct and setCategoria before getView, which inflates a fresh view on each call and runs
 * bindControls on it. Button presses are forwarded to the host's participar, mostrarMasInfo and
 * mostrarCompartir, while bindControls hides the share button.
 */
package com.telnoto.puntoevo.activity;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;

import com.telnoto.puntoevo.R;
import com.telnoto.puntoevo.signal_detection.SignalDetectionActivity;

/**
 * CaracteristicasOpciones
 */
public class CaracteristicasOpciones extends Activity implements View.OnClickListener{

	//Components
	private SignalDetectionActivity mainAct;
	/**
	 * Latest tree inflated by getView; bindControls looks up every button inside it rather than in
	 * the activity's own content view.
	 */
	private View view;

	private ImageButton btnTitulo;
	private ImageButton btnTexto;
	private ImageButton btnParticipar;
	private ImageButton btnMasInformacion;
	private ImageButton btnCompartir;

	//Information to load
	private String categoria;

	@Override
	public void onClick(View v) {
		if(v == btnParticipar){
			mainAct.participar();
		}
		if(v == btnMasInformacion){
			mainAct.mostrarMasInfo();
		}
		if(v == btnCompartir){
			mainAct.mostrarCompartir();
		}
	}

	@Override
	public void onCreate(Bundle savedInstance){
		super.onCreate(savedInstance);
		setContentView(R.layout.caracteristicas_opciones_botones);
	}

	/**
	 * Sets the title and intro images from categoria, then hides the action buttons and schedules
	 * them: more-info fades in after a 2250 ms offset, participate's fade is offset to 3750 ms,
	 * and a timer at 4250 ms shows participate and removes the intro text.
	 */
	private void bindControls(){
		btnTitulo = (ImageButton)view.findViewById(R.id.btn_titulo);
		btnTexto = (ImageButton)view.findViewById(R.id.btn_texto);
		if(categoria!=null) {
			// Zero means no match: a null or unknown category such as "abs" leaves both ids at 0,
			// so the layout's own images stay; each of the eight known names sets both ids.
			int idTitulo = 0, idTexto = 0;
			if (categoria.equals("airbags")){
				idTitulo=R.drawable.titulo_airbags;
				idTexto=R.drawable.textointro_masinfo_airbags;
			}
			if (categoria.equals("antiniebla")){
				idTitulo=R.drawable.titulo_antiniebla;
				idTexto=R.drawable.textointro_masinfo_antiniebla;
			}			
			if (categoria.equals("crucero")){
				idTitulo=R.drawable.titulo_crucero;
				idTexto=R.drawable.textointro_masinfo_crucero;
			}			
			if (categoria.equals("espacio")){
				idTitulo=R.drawable.titulo_espacio;
				idTexto=R.drawable.textointro_masinfo_espacio;
			}			
			if (categoria.equals("gps")){
				idTitulo=R.drawable.titulo_gps;
				idTexto=R.drawable.textointro_masinfo_gps;
			}			
			if (categoria.equals("multiair")){
				idTitulo=R.drawable.titulo_multiair;
				idTexto=R.drawable.textointro_masinfo_multiair;
			}			
			if (categoria.equals("parking")){
				idTitulo=R.drawable.titulo_parking;
				idTexto=R.drawable.textointro_masinfo_parking;
			}			
			if (categoria.equals("startstop")){
				idTitulo=R.drawable.titulo_startstop;
				idTexto=R.drawable.textointro_masinfo_startstop;
			}
			if (idTitulo!=0&&idTexto!=0){
				btnTitulo.setImageResource(idTitulo);
				btnTexto.setImageResource(idTexto);
			}
		}
		btnMasInformacion = (ImageButton)view.findViewById(R.id.btn_mas_informacion);
		btnMasInformacion.setOnClickListener(this);
		btnParticipar = (ImageButton)view.findViewById(R.id.btn_participar);
		btnParticipar.setOnClickListener(this);
		btnCompartir = (ImageButton)view.findViewById(R.id.btn_compartir);
		btnCompartir.setOnClickListener(this);
		btnCompartir.setVisibility(ImageButton.GONE);
		btnParticipar.setVisibility(ImageButton.GONE);
		// INVISIBLE, unlike GONE, keeps the button's space in the layout, so its later fade-in
		// does not shift the other controls.
		btnMasInformacion.setVisibility(ImageButton.INVISIBLE);

		Animation fadeAnimation1 = AnimationUtils.loadAnimation(mainAct, R.anim.fade);
		fadeAnimation1.setStartOffset(2250);
		fadeAnimation1.setAnimationListener(new Animation.AnimationListener(){

			@Override public void onAnimationEnd(Animation animation) {	}

			@Override public void onAnimationRepeat(Animation animation) {}

			// The button turns visible only when its fade starts, so it stays hidden through the
			// 2250 ms offset.
			@Override public void onAnimationStart(Animation animation) {
				btnMasInformacion.setVisibility(ImageButton.VISIBLE);
			}
		});
		btnMasInformacion.setAnimation(fadeAnimation1);

		Animation fadeAnimation2 = AnimationUtils.loadAnimation(mainAct, R.anim.fade);
		fadeAnimation2.setStartOffset(3750);
		btnParticipar.setAnimation(fadeAnimation2);
		Handler handlerTimer = new Handler();
		// Runs 500 ms after participate's fade offset (4250 - 3750); the button stays GONE until
		// this makes it visible, and the intro text leaves the layout at the same moment.
		handlerTimer.postDelayed(new Runnable() {
			@Override
			public void run() {
				btnParticipar.setVisibility(ImageButton.VISIBLE);
				btnTexto.setVisibility(ImageButton.GONE);
			}
		}, 4250);

	}

	public void startVideoPlaying(Uri videoUri){
	}

	/**
	 * @return the mainAct
	 */
	public SignalDetectionActivity getMainAct() {
		return mainAct;
	}

	/**
	 * @param mainAct the mainAct to set
	 */
	public void setMainAct(SignalDetectionActivity mainAct) {
		this.mainAct = mainAct;
	}

	/**
	 * @return the view
	 */
	public View getView() {
		// Needs mainAct set first; each call inflates a new parentless tree, replaces the stored
		// view and restarts the timed sequence.
		LayoutInflater inflater = (LayoutInflater) mainAct.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(mainAct.getResources().getLayout(R.layout.caracteristicas_opciones_botones), null);
		bindControls();
		return view;
	}

	/**
	 * @return the categoria
	 */
	public String getCategoria() {
		return categoria;
	}

	/**
	 * @param categoria the categoria to set
	 */
	public void setCategoria(String categoria) {
		this.categoria = categoria;
	}
}
