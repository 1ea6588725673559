/*
 * Splash screen that plays a 1000 ms blur transition on the logo, reveals a pulsing start button
 * after 1100 ms, and meanwhile fetches contest-mode data from the server on a worker thread. The
 * worker's Integer result comes back through a main-thread Handler to reciveconstestMode, which
 * reports only a connection failure. Tapping the layout or the button opens LoginScreen once the
 * button is visible.
 */
package com.telnoto.puntoevo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.telnoto.puntoevo.R;
import com.telnoto.puntoevo.util.BurnettWS;

public class LogoScreen extends Activity implements OnClickListener{

	private ImageButton btnEmpezar;
	private ImageView imgLogo;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.logo_layout);
		
		bindControls();
		
		 // The 1000 ms transition is paired with the 1100 ms delay below, so the start button
		 // appears just after the blur ends.
		 TransitionDrawable transition1 = (TransitionDrawable) this.getResources().getDrawable(R.drawable.transition_logo_blur);
		 imgLogo.setImageDrawable(transition1);
		 transition1.startTransition(1000);

		
	}
	
	
	private void bindControls(){
        View v = findViewById( R.id.mainLogoLayout );
        v.setOnClickListener(this);
        
        btnEmpezar=(ImageButton) findViewById(R.id.btn_empezar);
        btnEmpezar.setOnClickListener(this);
        
        imgLogo = (ImageView)findViewById(R.id.img_logo_screen);
        
        // Shows the start button and loops its alpha between 1 and 0.7 every 500 ms. REVERSE makes
        // it pulse back and forth instead of jumping back to full opacity.
        new Handler().postDelayed(new Runnable() {
	    	public void run() {
	    		btnEmpezar.setVisibility(View.VISIBLE);
	    		Animation an = new AlphaAnimation(1, 0.7f);
	    		an.setDuration(500);
	    		an.setRepeatCount(Animation.INFINITE);
	    		an.setRepeatMode(Animation.REVERSE);
	    		btnEmpezar.setAnimation(an);
	    		an.startNow();
	    	}
	    	
	    }, 1100);
        
        
		Handler handler = new Handler() {
			@Override
            public void handleMessage(Message message) {
            	
            	 Integer msg = (Integer)message.obj;
            	
            	 reciveconstestMode(msg);
            	   
            }
         };
         
		// Contest data is read off the main thread, and the result is handed to the handler in
		// message.obj.
		Thread thread = new Thread() {
            @Override
            public void run() {
            	//leemos los datos de modo concurso
               Integer result = BurnettWS.readContestModeAndData();
                
               Message message = handler.obtainMessage(1, result);
               handler.sendMessage(message);
            }
        };
                
        
        thread.start();
        
        
	}
	
    
	/**
	 * Both the whole layout and the start button route here. Taps do nothing unless the button is
	 * visible, and finish drops the splash from the back stack.
	 */
	public void onClick(View v) {
		
		//abrir LoginScreen
		if(btnEmpezar.getVisibility() == View.VISIBLE){
			
			Intent mainIntent=new Intent(this, LoginScreen.class);
            startActivity(mainIntent);
            finish();
			
		}
		
	}
	
	
	private void reciveconstestMode(Integer result) {
		//error conectant amb el web service
		if(result == -3 && !isFinishing()){
    		AlertDialog alert = new AlertDialog.Builder(this)
	    		.setIcon(R.drawable.alert_dialog_icon)
	    		.setTitle("Error")
	    		.setMessage("No se pudo conectar con el servidor.")
	    		.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int whichButton) {
	    			}
	    		})
	    		.create();
			alert.show();
		}
		
	}
	
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean r = false;
    	
    	
    	// Back is consumed and needs confirmation before the activity finishes.
    	if(keyCode == KeyEvent.KEYCODE_BACK){
    		
    		Log.v("ApiHelper","KEYCODE_BACK");
    		
    		AlertDialog alert = new AlertDialog.Builder(this)
        		.setIcon(R.drawable.alert_dialog_icon)
        		.setTitle("Alerta")
        		.setMessage("¿Seguro que desea salir?")
        		.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int whichButton) {
        				LogoScreen.this.finish();
        			}
        		})
        		.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int whichButton) {
        			}
        		})
        		.create();
    		
    		alert.show();
    		
    		
    		r = true;
    		
    	}else
    	{
    		r = super.onKeyDown(keyCode, event);
    	}
    	
    	return r;
    }
	
	
}
