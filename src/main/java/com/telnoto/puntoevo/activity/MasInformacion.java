/*
 * Builds the "more information" panel for one feature category as a plain View for
 * SignalDetectionActivity, instead of running as its own screen. The caller must call setMainAct
 * and setCategoria before getView. getView inflates mas_informacion with the main activity's
 * LayoutInflater, then binds the controls and picks the artwork for the category. The dealer
 * button calls back into the stored main activity.
 */
package com.telnoto.puntoevo.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.telnoto.puntoevo.R;
import com.telnoto.puntoevo.signal_detection.SignalDetectionActivity;

public class MasInformacion extends Activity implements OnClickListener{
	private ImageView image;
	private ImageView text;
	private ImageView title;
	/**
	 * Host activity used for inflation, for resources and for the dealer callback. It must be set
	 * before getView.
	 */
	private SignalDetectionActivity mainAct;
	private View view;
	private ImageButton mConcesionarioButton;
	
	
	/**
	 * Category key such as "gps". It is read only while getView runs, so changing it later does
	 * not update a view already built.
	 */
	private String categoria;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
	}


	public void onClick(View v) {
		if(v==mConcesionarioButton){
			mainAct.mostrarConsecionario(SignalDetectionActivity.PantallaEstado.concesionario2);
		}
		
	}
	
	/**
	 * Looks up views inside the inflated panel rather than in an activity content view.
	 */
	private void bindControls(){
        image = (ImageView) view.findViewById(R.id.masinfo_image);
        text = (ImageView) view.findViewById(R.id.masinfo_text);
        title = (ImageView) view.findViewById(R.id.masinfo_titular_image);
        
        
        mConcesionarioButton = (ImageButton) view.findViewById( R.id.btn_mas_info_consecionario );
        mConcesionarioButton.setOnClickListener(this);
        
        
        // Each known key selects an image, a text and a title drawable; for example, "gps" picks
        // masinfo_gps, textos_masinfo_gps and titulo_gps. An unknown key leaves the ids at 0, so
        // the guard below sets nothing and the layout defaults remain.
        if(categoria!=null){
        	int idImage=0,idTexto=0,idTitulo=0;
        	if(categoria.equals("airbags")){
        		idImage = R.drawable.masinfo_airbags;
        		idTexto = R.drawable.textos_masinfo_airbags;
        		idTitulo = R.drawable.titulo_airbags;
        	}
        	
        	if(categoria.equals("antiniebla")){
        		idImage = R.drawable.masinfo_antiniebla;
        		idTexto = R.drawable.textos_masinfo_antiniebla;
        		idTitulo = R.drawable.titulo_antiniebla;
        	}
        	if(categoria.equals("crucero")){
        		idImage = R.drawable.masinfo_crucero;
        		idTexto = R.drawable.textos_masinfo_crucero;
        		idTitulo = R.drawable.titulo_crucero;
        	}
        	if(categoria.equals("espacio")){
        		idImage = R.drawable.masinfo_espacio;
        		idTexto = R.drawable.textos_masinfo_espacio;
        		idTitulo = R.drawable.titulo_espacio;
        	}
        	if(categoria.equals("gps")){
        		idImage = R.drawable.masinfo_gps;
        		idTexto = R.drawable.textos_masinfo_gps;
        		idTitulo = R.drawable.titulo_gps;
        	}
        	if(categoria.equals("multiair")){
        		idImage = R.drawable.masinfo_multiair;
        		idTexto = R.drawable.textos_masinfo_multiair;
        		idTitulo = R.drawable.titulo_multiair;
        	}
        	if(categoria.equals("parking")){
        		idImage = R.drawable.masinfo_parking;
        		idTexto = R.drawable.textos_masinfo_parking;
        		idTitulo = R.drawable.titulo_parking;
        	}
        	if(categoria.equals("startstop")){
        		idImage = R.drawable.masinfo_startstop;
        		idTexto = R.drawable.textos_masinfo_startstop;
        		idTitulo = R.drawable.titulo_startstop;
        	}
        	
        	if(idImage!=0 && idTexto!=0){
          		image.setBackgroundResource(idImage);
        		text.setBackgroundResource(idTexto);
        		title.setBackgroundResource(idTitulo);
        	}
        }
        
        
        
	}
	
	
	public SignalDetectionActivity getMainAct() {
		return mainAct;
	}


	public void setMainAct(SignalDetectionActivity mainAct) {
		this.mainAct = mainAct;
	}


	/**
	 * Each call inflates a fresh view and replaces the stored one, so the button listener is
	 * attached to the newest view.
	 */
	public View getView() {

		LayoutInflater inflater = (LayoutInflater)
		mainAct.getSystemService(Context.
		LAYOUT_INFLATER_SERVICE);
		
		view = inflater.inflate(mainAct.getResources().
			getLayout(R.layout.mas_informacion), null);
		
		bindControls();
			
		return view;
	}


	public String getCategoria() {
		return categoria;
	}


	public void setCategoria(String categoria) {
		this.categoria = categoria;
	}


}
